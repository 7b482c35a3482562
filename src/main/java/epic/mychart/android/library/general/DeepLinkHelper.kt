package epic.mychart.android.library.general

import android.content.Context
import android.content.Intent
import android.net.Uri
import epic.mychart.android.library.api.general.IWPDeepLink
import epic.mychart.android.library.api.general.WPAPIActivityIdentifier
import epic.mychart.android.library.springboard.BaseFeatureType
import epic.mychart.android.library.utilities.StringUtil
import epic.mychart.android.library.webapp.Parameter
import java.util.ArrayList

/**
 * Reads a deep link's parts: its feature (the text between "://" and "?", such as "labdetail" in
 * "epichttp://labdetail?orderId=1") and its query parameters.
 */
object DeepLinkHelper {
    /**
     * The link's feature string in lower case; empty if the link has none.
     */
    @JvmStatic
    fun getFeatureString(link: DeepLink): String {
        val url = link.url
        val start = url.indexOf("://")
        if (start == -1) return ""
        val rest = url.substring(start + 3)
        val end = rest.indexOf('?')
        return StringUtil.toLowerCase(if (end == -1) rest else rest.substring(0, end)).trimEnd('/')
    }

    /**
     * The feature of the app that opens the link; UNSUPPORTED if none does.
     */
    @JvmStatic
    fun resolveFeatureType(link: DeepLink): BaseFeatureType =
        MyChartActivityIdentifiers.getEnum(getFeatureString(link)).getBaseFeature()

    @JvmStatic
    fun resolveFeatureTypeForWPDeepLink(link: IWPDeepLink): BaseFeatureType =
        resolveFeatureType(DeepLink.createFromWP(link))

    /**
     * The screen the link names, for the host app.
     */
    @JvmStatic
    fun apiActivity(link: DeepLink): WPAPIActivityIdentifier =
        MyChartActivityIdentifiers.getEnum(getFeatureString(link)).getApiActivity(link)

    /**
     * The query parameters of the link's url, decoded, in their order.
     */
    @JvmStatic
    fun parameterList(link: DeepLink): ArrayList<Parameter> {
        val list = ArrayList<Parameter>()
        val url = link.url
        val start = url.indexOf('?')
        if (start == -1) return list
        // Empty parts, as in "a=1&&b=2", are skipped. A part without '=' gets an empty value, and
        // only the first '=' splits the name from the value.
        for (part in url.substring(start + 1).split('&')) {
            if (part.isEmpty()) continue
            val equals = part.indexOf('=')
            val name = Uri.decode(if (equals == -1) part else part.substring(0, equals))
            val value = if (equals == -1) "" else Uri.decode(part.substring(equals + 1))
            // A repeated name, in any case, keeps the first one's place but takes the later one's
            // name and value. So "?a=1&A=2" gives one parameter, A=2, at position 0.
            addParameter(list, Parameter(name, value))
        }
        return list
    }

    /**
     * Adds the parameter, in place of one of the same name (ignoring case) if the list has it.
     */
    @JvmStatic
    fun addParameter(list: ArrayList<Parameter>, parameter: Parameter) {
        val index = list.indexOfFirst { it.name.equals(parameter.name, ignoreCase = true) }
        if (index == -1) list.add(parameter) else list[index] = parameter
    }

    @JvmStatic
    fun getParamsMap(url: String): Map<String, String> = DeepLink(url).buildQueryMap()

    /**
     * The intent that opens the link's feature, with the link's extras; null if the app has no
     * screen for it.
     */
    @JvmStatic
    fun createIntent(link: DeepLink, context: Context): Intent? =
        DeepLinkManager.getIntentForDeepLink(context, resolveFeatureType(link), link)
}
