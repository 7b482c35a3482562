package com.brivitra.patientengagement.infectioncontrol.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.infectioncontrol.webservice.VaccineWebServiceFactory;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;

/**
 * The barcode images arrive as raw byte arrays, one per vaccine or test result barcode.
 */
public class BarcodeInfo implements Serializable {

    @SerializedName("VaccineBarcodes")
    @Getter
    private List<byte[]> vaccineBarcodes;

    @SerializedName("TestResultsBarcodes")
    @Getter
    private List<byte[]> testResultsBarcodes;

    @SerializedName("LearnMoreLink")
    @Getter
    private ResourceLink learnMoreLink;

    /**
     * Decode the barcode image from the given barcode byte array
     *
     * @param barcode the barcode byte array
     * @return the barcode bitmap image
     */
    public static Bitmap decodeBarcodeImage(byte[] barcode) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888 and drops alpha, which halves
        // the memory used by a barcode image.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // Decode without dithering or density scaling
        options.inDither = false;
        // Turning off scaling keeps the image at its encoded pixel size, so the modules of the
        // barcode are not resampled by screen density.
        options.inScaled = false;

        // A null array throws here. Bytes that are not a decodable image make decodeByteArray
        // return null.
        return BitmapFactory.decodeByteArray(barcode, 0, barcode.length, options);
    }

    /**
     * Fetch the barcodes for the provided patient from the server
     *
     * @param patientContext             the patient context for which to fetch the barcode
     * @param includeVaccineData         true if vaccine barcodes should be included
     * @param oldestVaccineDateString    vaccine date passed to the server
     * @param includeTestResultsBarcodes true if test result barcodes should be included
     * @param testResultsDateString      test result date passed to the server
     * @return the WebService used to perform the request
     */
    public static WebService<BarcodeInfo> fetchBarcodes(PatientContext patientContext,
                                                        boolean includeVaccineData,
                                                        String oldestVaccineDateString,
                                                        boolean includeTestResultsBarcodes,
                                                        String testResultsDateString) {

        // The first true flag is fixed. The other arguments are forwarded unchanged.
        return (WebService) VaccineWebServiceFactory.getInstance().createBarcodes(
                patientContext,
                true,
                includeVaccineData,
                oldestVaccineDateString,
                includeTestResultsBarcodes,
                testResultsDateString);
    }
}
