/*
 * Checks that a ComponentAPIProvider lookup needs both the registered key and an interface that
 * the registered object implements.
 */
package com.brivitra.patientengagement.core.component;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ComponentAPIProviderTest {

    @Test
    public void aLookupFindsOnlyWhatIsRegisteredUnderTheKeyWithTheType() {
        ComponentAPIProvider provider = new ComponentAPIProvider();
        // The lambda implements only ITrackMyHealthComponentAPI, so a lookup under the same key
        // for IMyChartRefComponentAPI must give null.
        ITrackMyHealthComponentAPI api = (patientContext, context) -> null;
        provider.registerComponentAPI(ComponentAPIKey.MyChartRef, api);

        assertSame(api, provider.getComponentAPI(ComponentAPIKey.MyChartRef, ITrackMyHealthComponentAPI.class));
        assertNull(provider.getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class));
        assertNull(provider.getComponentAPI(ComponentAPIKey.Authentication, ITrackMyHealthComponentAPI.class));
    }
}
