package com.brivitra.patientengagement.core.images;

/**
 * Where an image comes from: a drawable at hand or a URL to load.
 */
public interface IImageDataSource {
}
