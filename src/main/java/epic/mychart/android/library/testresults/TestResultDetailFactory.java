package epic.mychart.android.library.testresults;

import android.content.Context;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.callbacks.TestResultDetailCallbacks;
import epic.mychart.android.library.testresults.sections.TestResultGroupSection;
import epic.mychart.android.library.testresults.sections.TestResultScanSection;
import epic.mychart.android.library.testresults.sections.TestResultSection;
import epic.mychart.android.library.testresults.sections.TestResultSummarySection;
import epic.mychart.android.library.testresults.sections.TestResultTextSection;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * Makes the sections of a test result's screen, in the order shown: the summary, the values by
 * group in the order the groups first appear, the narrative, the impression and the scans. A
 * section with nothing to show is left out.
 */
public final class TestResultDetailFactory {
    /**
     * Only static methods; not meant to be instantiated.
     */
    private TestResultDetailFactory() {
    }

    /**
     * @param host           shows the loading of a scan and hears of its failure
     * @param overrideUri    the URL that the details came from instead of the service's; may be null
     * @param patientContext whose record the result is; null for the session's current one
     */
    public static List<TestResultSection> createSections(TestResultDetail detail, Context context, TestResultDetailCallbacks callbacks,
                                                         IComponentHost host, String overrideUri, PatientContext patientContext) {
        // A date-only result is formatted FULL instead of DATETIME, so no unknown time of day is
        // shown. The same text goes to the summary and to every group header.
        String dateText = DateUtil.formatDate(context, detail.getResultDate(),
                detail.isDateOnly() ? DateUtil.DateFormatType.FULL : DateUtil.DateFormatType.DATETIME);
        List<TestResultSection> sections = new ArrayList<>();
        // The summary always has content, so it is always the first section.
        add(sections, new TestResultSummarySection(callbacks, detail, dateText, canAskQuestion(patientContext)));
        // A LinkedHashMap keeps groups in the order they first appear. For example, components in
        // groups A, B, A give section A with two values, then B with one. Ungrouped values share
        // the "" key and appear where the first of them did.
        Map<String, List<TestResultDetail.Component>> groups = new LinkedHashMap<>();
        for (TestResultDetail.Component component : detail.getComponents()) {
            List<TestResultDetail.Component> group = groups.get(component.getGroup());
            if (group == null) {
                group = new ArrayList<>();
                groups.put(component.getGroup(), group);
            }
            group.add(component);
        }
        for (Map.Entry<String, List<TestResultDetail.Component>> group : groups.entrySet()) {
            add(sections, new TestResultGroupSection(callbacks, group.getKey(), group.getValue(), dateText));
        }
        // The narrative, impression and scan sections are dropped by add when they are empty.
        add(sections, new TestResultTextSection(callbacks, R.string.wp_testdetail_narrative_header, detail.getNarrative()));
        add(sections, new TestResultTextSection(callbacks, R.string.wp_testdetail_impression_header, detail.getImpression()));
        add(sections, new TestResultScanSection(callbacks, host, detail.getId(), detail.getScans(), overrideUri));
        return sections;
    }

    /**
     * Keeps only sections whose hasContent is true.
     */
    private static void add(List<TestResultSection> sections, TestResultSection section) {
        if (section.hasContent()) {
            sections.add(section);
        }
    }

    /**
     * Whether the patient may send a medical advice question.
     */
    private static boolean canAskQuestion(PatientContext patientContext) {
        // A given patient's own security point decides. Otherwise the session's current patient
        // does.
        if (patientContext != null && patientContext.getPatient() != null) {
            return patientContext.getPatient().hasSecurityPoint("MEDICALADVICE");
        }
        return SessionStore.hasSecurityPoint("MEDICALADVICE");
    }
}
