/*
 * Answer formats; WebProcessorProvider reads JSON with a JSON response processor.
 */
package com.brivitra.patientengagement.core.webservice.annotation;

public enum ResponseFormat {
    JSON
}
