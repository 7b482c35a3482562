/*
 * Shows a patient's COVID-19 status on the summary or the detail screen, chosen by the arguments
 * that newInstance stores. onCreateView finds the views and wires retry, sources and sharing.
 * onViewCreated reads the patient context and observes the view model's status, and showStatus
 * redraws the screen from scratch each time a status arrives. Retry and the rows' callbacks go
 * through refresh, which either reloads from the server or sets a status the row already has. On
 * the detail screen with a health card, barcodes are fetched and a share button appears; both
 * requests send the oldest vaccine date and the latest test result date.
 */
package com.brivitra.patientengagement.infectioncontrol.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.interfaces.ResultSource;
import com.brivitra.patientengagement.infectioncontrol.listeners.TestResultSource;
import com.brivitra.patientengagement.infectioncontrol.models.AdministeredVaccine;
import com.brivitra.patientengagement.infectioncontrol.models.BarcodeInfo;
import com.brivitra.patientengagement.infectioncontrol.models.CovidPatientStatus;
import com.brivitra.patientengagement.infectioncontrol.models.CovidStatusViewModel;
import com.brivitra.patientengagement.infectioncontrol.models.CovidTestResult;
import com.brivitra.patientengagement.infectioncontrol.models.HealthCardsResponse;
import com.brivitra.patientengagement.infectioncontrol.models.TestingStatusDetails;
import com.brivitra.patientengagement.infectioncontrol.views.TestStatusDetailRow;
import com.brivitra.patientengagement.infectioncontrol.views.VaccineStatusDetailRow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A patient's COVID-19 status, loaded from the server: the vaccine row with its doses and its
 * registry query and sync banners, the test row, and where the data comes from. The detail screen
 * adds when the status was checked, the barcodes and sharing the health card.
 */
public class CovidStatusFragment extends Fragment implements TestResultSource, ResultSource {
    /**
     * Argument keys. newInstance writes them and the lifecycle methods read them back, so the two
     * sides must match.
     */
    private static final String PATIENT_CONTEXT = "patientContext";
    private static final String TITLE = "title";
    private static final String IS_DETAIL = "isDetail";

    private PatientContext patientContext;
    private CovidStatusViewModel viewModel;
    /**
     * The last status shown. It is null before the first one arrives or after a failed load, and
     * the click handlers and the barcode callback read it.
     */
    private CovidPatientStatus status;
    private View progress;
    private View error;
    private LinearLayout rows;
    private TextView sources;
    private LinearLayout barcodes;
    private View shareHealthCard;

    /**
     * @param title    shown above the status; may be null
     * @param isDetail the detail screen, with the time of the status, barcodes and health card
     */
    public static CovidStatusFragment newInstance(PatientContext patientContext, String title, boolean isDetail) {
        // Kept as arguments rather than fields, so the values survive when the system recreates
        // the fragment.
        Bundle args = new Bundle();
        args.putParcelable(PATIENT_CONTEXT, patientContext);
        args.putString(TITLE, title);
        args.putBoolean(IS_DETAIL, isDetail);
        CovidStatusFragment fragment = new CovidStatusFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.covid_status_fragment, container, false);
        String title = requireArguments().getString(TITLE);
        TextView titleView = view.findViewById(R.id.covid_status_title);
        titleView.setText(title);
        // A title that is null, empty or only blanks hides the view instead of leaving an empty
        // line.
        titleView.setVisibility(StringUtils.isNullOrWhiteSpace(title) ? View.GONE : View.VISIBLE);
        progress = view.findViewById(R.id.covid_status_progress);
        error = view.findViewById(R.id.covid_status_error);
        rows = view.findViewById(R.id.covid_status_rows);
        sources = view.findViewById(R.id.covid_status_sources);
        barcodes = view.findViewById(R.id.covid_status_barcodes);
        shareHealthCard = view.findViewById(R.id.covid_status_share_health_card);
        // Null tells refresh to load again from the server rather than show a given status.
        view.findViewById(R.id.covid_status_retry).setOnClickListener(v -> refresh(null));
        // Only reachable when showStatus has made the view visible, and it does that only for a
        // non-null status with other organizations.
        sources.setOnClickListener(v -> showSources(status.getOtherOrganizations()));
        shareHealthCard.setOnClickListener(v -> shareHealthCard());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        patientContext = requireArguments().getParcelable(PATIENT_CONTEXT);
        // NewInstanceFactory creates the view model with its no-argument constructor. The provider
        // keeps one per fragment, so the view model survives a rotation.
        viewModel = new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory()).get(CovidStatusViewModel.class);
        // Observing with the view lifecycle owner stops updates once the view is destroyed, so
        // showStatus does not touch views that are gone.
        viewModel.getCovidStatus(patientContext).observe(getViewLifecycleOwner(), this::showStatus);
    }

    /**
     * Shows a status that arrived, or the error for a load that failed (null).
     */
    private void showStatus(CovidPatientStatus status) {
        this.status = status;
        progress.setVisibility(View.GONE);
        error.setVisibility(status == null ? View.VISIBLE : View.GONE);
        // Both containers are emptied and the optional parts hidden first, so a new status
        // replaces the earlier one's rows instead of adding to them.
        rows.removeAllViews();
        barcodes.removeAllViews();
        sources.setVisibility(View.GONE);
        shareHealthCard.setVisibility(View.GONE);
        if (status == null) {
            return;
        }
        boolean isDetail = requireArguments().getBoolean(IS_DETAIL);
        IPEOrganization organization = patientContext.getOrganization();
        IPETheme theme = organization.getTheme();
        if (status.hasVaccineStatus()) {
            VaccineStatusDetailRow vaccineRow = new VaccineStatusDetailRow(requireContext(), patientContext, this);
            vaccineRow.setVaccineStatus(status, true, theme, false, false);
            rows.addView(vaccineRow);
        }
        // The test row depends on the organization's server feature, not on the status, so it can
        // appear without a vaccine row.
        if (organization.isFeatureSupported(SupportedFeature.COVID_TEST_RESULTS)) {
            TestStatusDetailRow testRow = new TestStatusDetailRow(requireContext(), this);
            testRow.bindTestingRecord(new TestingStatusDetails(status), isDetail, theme,
                    organization.isFeatureSupported(SupportedFeature.H2G_ACTIONS));
            rows.addView(testRow);
        }
        List<PEOrganizationInfo> others = status.getOtherOrganizations();
        sources.setVisibility(others == null || others.isEmpty() ? View.GONE : View.VISIBLE);
        boolean hasHealthCard = status.isVaccinationHealthCardAvailable() || status.isTestResultHealthCardAvailable();
        // Barcodes and sharing belong to the detail screen only, and need at least one of the two
        // health cards.
        if (isDetail && hasHealthCard) {
            shareHealthCard.setVisibility(View.VISIBLE);
            loadBarcodes();
        }
    }

    @Override
    public void openVaccineQuestionnaire() {
        // With no status or no address, the tap does nothing.
        String url = status == null ? null : status.getVaccineQuestionnaireEpicHttp();
        if (StringUtils.isNullOrWhiteSpace(url)) {
            return;
        }
        IDeepLinkComponentAPI deepLinks = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        // An address the app's deep link handler accepts opens inside the app. Otherwise, or when
        // that component is absent, the system is asked to view it.
        if (deepLinks != null && deepLinks.tryHandleDeepLink(requireContext(), url, null)) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // No app on the device can view the address, so an error toast is shown instead.
            ToastUtil.makeErrorToast(requireContext(), R.string.wp_infection_control_questionnaire_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void refresh(CovidPatientStatus newStatus) {
        // Null reloads from the server with the spinner shown and the error hidden, and the
        // observed status then redraws the screen. A status given by a row is set on the view
        // model directly, which redraws the screen without a request.
        if (newStatus == null) {
            error.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            viewModel.refreshCovidStatus(patientContext);
        } else {
            viewModel.setCovidStatus(newStatus);
        }
    }

    @Override
    public void showResultSource(PEOrganizationInfo organization) {
        // Shows one organization in the same dialog that lists all the sources.
        showSources(Collections.singletonList(organization));
    }

    private void showSources(List<PEOrganizationInfo> organizations) {
        H2GDataSourceFragment.newInstance(organizations, getString(R.string.wp_infection_control_covid_status_feature_name), true, true, false)
                .show(getChildFragmentManager(), "covidStatusSources");
    }

    /**
     * The barcodes of the vaccines and test results that the health card covers, as images.
     */
    private void loadBarcodes() {
        // Kept so the callback can compare it. When a newer status has been shown in the meantime,
        // these barcodes belong to the old one and are dropped.
        CovidPatientStatus shown = status;
        WebService<BarcodeInfo> service = BarcodeInfo.fetchBarcodes(patientContext, shown.isVaccinationHealthCardAvailable(),
                oldestVaccineDate(shown), shown.isTestResultHealthCardAvailable(), latestTestResultDate(shown));
        service.setCompleteListener(info -> {
            // Also stops when the fragment is no longer attached, since adding views needs a
            // context.
            if (info == null || shown != status || getContext() == null) {
                return;
            }
            addBarcodes(info.getVaccineBarcodes(), R.string.wp_infection_control_vaccine_barcode_description);
            addBarcodes(info.getTestResultsBarcodes(), R.string.wp_infection_control_test_barcode_description);
        });
        // A failed barcode load shows the same toast as a failed share.
        service.setErrorListener(e -> showHealthCardError());
        service.run();
    }

    private void addBarcodes(List<byte[]> images, int descriptionResId) {
        if (images == null) {
            return;
        }
        // Each image is decoded into a bitmap and gets the spoken description for its kind,
        // vaccine or test result.
        for (byte[] image : images) {
            ImageView view = new ImageView(requireContext());
            view.setImageBitmap(BarcodeInfo.decodeBarcodeImage(image));
            view.setContentDescription(getString(descriptionResId));
            barcodes.addView(view);
        }
    }

    /**
     * Fetches the health cards and hands them to the app the user picks, such as a health wallet.
     */
    private void shareHealthCard() {
        CovidPatientStatus shown = status;
        WebService<HealthCardsResponse> service = HealthCardsResponse.fetchHealthCards(patientContext, shown.isVaccinationHealthCardAvailable(),
                oldestVaccineDate(shown), shown.isTestResultHealthCardAvailable(), latestTestResultDate(shown));
        service.setCompleteListener(response -> {
            // A missing or empty card set counts as a failure, just like an error from the
            // request.
            if (response == null || StringUtils.isNullOrEmpty(response.getJsonWrappedHealthCards())) {
                showHealthCardError();
                return;
            }
            // The share sheet is only started while the fragment is attached; a late answer is
            // dropped.
            if (getContext() == null) {
                return;
            }
            // The cards are sent as text under the health card MIME type, so the chooser lists the
            // apps that accept that type.
            Intent share = new Intent(Intent.ACTION_SEND)
                    .setType("application/smart-health-card")
                    .putExtra(Intent.EXTRA_TEXT, response.getJsonWrappedHealthCards());
            startActivity(Intent.createChooser(share, getString(R.string.wp_infection_control_share_health_card)));
        });
        service.setErrorListener(e -> showHealthCardError());
        service.run();
    }

    private void showHealthCardError() {
        if (getContext() != null) {
            ToastUtil.makeErrorToast(getContext(), R.string.wp_infection_control_health_card_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The earliest administration date among the doses, or empty when no dose has a date.
     */
    private static String oldestVaccineDate(CovidPatientStatus status) {
        List<Date> dates = new ArrayList<>();
        if (status.getAdministeredVaccines() != null) {
            for (AdministeredVaccine dose : status.getAdministeredVaccines()) {
                dates.add(dose.getAdministrationDate());
            }
        }
        return isoDate(dates, true);
    }

    /**
     * The latest result date among the supporting results, or empty when none has a date.
     */
    private static String latestTestResultDate(CovidPatientStatus status) {
        List<Date> dates = new ArrayList<>();
        if (status.getSupportingTestResults() != null) {
            for (CovidTestResult result : status.getSupportingTestResults()) {
                dates.add(result.getResultDate());
            }
        }
        return isoDate(dates, false);
    }

    /**
     * The oldest or the latest of the dates as yyyy-MM-dd, empty when there is none.
     */
    private static String isoDate(List<Date> dates, boolean oldest) {
        // Removes every null entry, so a dose or result without a date is ignored. Without this,
        // min or max would throw on null when comparing.
        dates.removeAll(Collections.singleton(null));
        if (dates.isEmpty()) {
            return "";
        }
        // Formatted in the US locale, so the digits and pattern stay the same in any device
        // language. The day is taken in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(oldest ? Collections.min(dates) : Collections.max(dates));
    }

}
