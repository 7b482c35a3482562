package com.brivitra.patientengagement.core.component;

/**
 * What a component offers the others; looked up in the {@link ComponentAPIProvider} by its key.
 */
public interface IComponentAPI {
}
