/*
 * DeepLink holds a URL together with a typed parameter map and an option set, and serves as both
 * the core IDeepLink and the IWPDeepLink API view. isDeepLinkValid gates both query views,
 * urlParams and parameterList, and returns empty results for an invalid link. Both views start
 * from DeepLinkHelper's parsed parameters. They then add organization values written by
 * applyOrganization and, for "url" features, the raw text after "url=". copy, withUrl and the
 * IDeepLink constructor pass the same params map and option set instances along, so the resulting
 * links share that state.
 */
package epic.mychart.android.library.general

import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.deeplink.DeepLinkContext
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.deeplink.IDeepLinkLoader
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.utilities.WebUtil

import epic.mychart.android.library.api.general.IWPDeepLink
import epic.mychart.android.library.api.general.WPAPIActivityIdentifier
import epic.mychart.android.library.api.general.WPAPIDeepLinkOption
import epic.mychart.android.library.springboard.BaseFeatureType
import epic.mychart.android.library.utilities.StringUtil
import epic.mychart.android.library.webapp.Parameter

import java.io.Serializable
import java.util.ArrayList
import java.util.EnumMap
import java.util.HashSet
import java.util.TreeMap

/**
 * The maps and sets given are stored as they are, not copied. The defaults are an empty URL, an
 * empty EnumMap and an empty HashSet.
 */
class DeepLink internal constructor(
    url: String = "",
    params: MutableMap<DeepLinkParam, Any?> = EnumMap(DeepLinkParam::class.java),
    options: MutableSet<DeepLinkOption> = HashSet()
) : Serializable,
    IDeepLink, IWPDeepLink {

    /**
     * This is mutable because addQueryParam reassigns it.
     */
    override var url: String = url

    override val params: MutableMap<DeepLinkParam, Any?> = params

    override fun applyOrganization(orgInfo: PEOrganizationInfo) {
        // Nothing changes unless the organization has a non-empty id and is external. A null name
        // or logo is stored as "", so all three keys are present once this applies.
        if (orgInfo == null || StringUtils.isNullOrEmpty(orgInfo.organizationID) || !orgInfo.isExternal) return
        params[DeepLinkParam.RemoteOrgId] = orgInfo.organizationID
        params[DeepLinkParam.RemoteOrgName] = orgInfo.organizationName ?: ""
        params[DeepLinkParam.RemoteOrgImageUrl] = orgInfo.logoUrl ?: ""
    }

    override val options2: MutableSet<DeepLinkOption> = options

    /**
     * Surrounding whitespace is trimmed, and a null URL becomes "".
     */
    constructor(url: String?) : this(url?.trim() ?: "")

    /**
     * The source's params map and option set are reused by reference, not duplicated.
     */
    constructor(deepLink: IDeepLink) : this(
        url = deepLink.url?.trim() ?: "",
        params = deepLink.params,
        options = deepLink.options2
    )

    /**
     * This mutates this link and returns it for chaining. An empty key or value leaves the URL
     * unchanged.
     */
    fun addQueryParam(key: String?, value: String?, shouldEncode: Boolean): DeepLink {
        if (!StringUtils.isNullOrEmpty(key) && !StringUtils.isNullOrEmpty(value)) {
            url = WebUtil.addQueryParamToUrl(this.url, key, value, shouldEncode)
        }
        return this
    }

    /**
     * The new link shares this link's params map and option set. A later applyOrganization on
     * either link therefore shows up in both.
     */
    fun copy(): DeepLink {
        val deepLink = DeepLink(url, params, options2)
        return deepLink
    }

    val featureType: BaseFeatureType
        get() = DeepLinkHelper.resolveFeatureType(this)

    val context: DeepLinkContext?
        get() = params[DeepLinkParam.Context] as? DeepLinkContext

    /**
     * This is built once, on the first read of urlParams. Later URL changes from addQueryParam or
     * param changes from applyOrganization are not reflected.
     */
    private val urlParamsLazy by lazy { buildQueryMap() }

    val urlParams: Map<String, String>
        get() = urlParamsLazy

    fun buildQueryMap(): Map<String, String> {
        // Keys compare case-insensitively, so lookups such as "orgid" match "OrgID" in the URL.
        val map = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        if (!isDeepLinkValid) return map
        val parameters = DeepLinkHelper.parameterList(this)
        parameters.forEach { parameter ->
            val entry = if (parameter.name.equals("remoteOrgID", true)) {
                Pair("h2g_org_id", parameter.value)
            } else {
                Pair(parameter.name, parameter.value)
            }
            map[entry.first] = entry.second
        }
        (params[DeepLinkParam.RemoteOrgId] as? String)?.let {
            map["h2g_org_id"] = it
        }
        (params[DeepLinkParam.RemoteOrgName] as? String)?.let {
            map["remoteOrgName"] = it
        }
        (params[DeepLinkParam.RemoteOrgImageUrl] as? String)?.let {
            map["remoteOrgLogoUrl"] = it
        }
        if (StringUtil.toLowerCase(DeepLinkHelper.getFeatureString(this)).startsWith("url")) {
            if (StringUtil.toLowerCase(url).contains("url=")) {
                val startIndex = url.indexOf("url=", ignoreCase = true) + 4
                map["url"] = url.substring(startIndex)
            }
        }
        return map
    }

    /**
     * An OrgId in params takes precedence over the URL's orgid query value.
     */
    val orgId: String?
        get() = params[DeepLinkParam.OrgId] as? String ?: urlParams["orgid"]


    val wprId: String?
        get() = params[DeepLinkParam.WprId] as? String ?: urlParams["wprid"]



    override val apiActivity: WPAPIActivityIdentifier
        get() = DeepLinkHelper.apiActivity(this)

    /**
     * A new set is built on each read. Only SwitchPersonContext has an API counterpart, so every
     * other option is dropped.
     */
    override val options: Set<WPAPIDeepLinkOption>
        get() {
            val result = HashSet<WPAPIDeepLinkOption>()
            options2.forEach { init ->
                when (init) {
                    DeepLinkOption.SwitchPersonContext -> result.add(WPAPIDeepLinkOption.SwitchPersonContext)
                    else -> Unit
                }
            }
            return result
        }

    /**
     * Unlike urlParams, this is recomputed on every read, so it reflects the current URL and
     * params.
     */
    val parameterList: ArrayList<Parameter>
        get() {
            val list = if (isDeepLinkValid) {
                val parameters = DeepLinkHelper.parameterList(this)
                for (parameter in parameters) {
                    // Only the first remoteOrgID entry is mirrored as h2g_org_id, because of the
                    // break.
                    if (parameter.name.equals("remoteOrgID", true)) {
                        val orgIdEntry = Pair("h2g_org_id", parameter.value)
                        DeepLinkHelper.addParameter(parameters, Parameter(orgIdEntry.first, orgIdEntry.second))
                        break
                    }
                }
                (params[DeepLinkParam.RemoteOrgId] as? String)?.let { remoteOrgId ->
                    DeepLinkHelper.addParameter(parameters, Parameter("h2g_org_id", remoteOrgId))
                }
                if (StringUtil.toLowerCase(DeepLinkHelper.getFeatureString(this)).startsWith("url")) {
                    if (StringUtil.toLowerCase(url).contains("url=")) {
                        val startIndex = url.indexOf("url=", ignoreCase = true) + 4
                        val urlEntry =
                            Parameter("url", url.substring(startIndex))
                        DeepLinkHelper.addParameter(parameters, urlEntry)
                    }
                }
                parameters
            } else {
                arrayListOf<Parameter>()
            }

            return list
        }

    val isDeepLinkValid: Boolean
        get() {
            context?.let {
                with(it) {
                    // For push notifications, an empty id makes the link invalid. An empty URL is
                    // accepted only when the link asks for server data and carries an
                    // IDeepLinkLoader to fetch it.
                    if (this == DeepLinkContext.PushNotification) {
                        if (StringUtils.isNullOrEmpty(id)) {
                            return false
                        } else if (StringUtils.isNullOrEmpty(this@DeepLink.url)) {
                            return DeepLinkOption.RetrieveExtraDataFromServer in options2 &&
                                params[DeepLinkParam.DataLoader] is IDeepLinkLoader
                        }

                    }
                }
            }
            val ampersandIdx = url.indexOf('&')
            if (ampersandIdx > -1) {
                val questionIdx = url.indexOf('?')
                if (questionIdx < 0 || questionIdx > ampersandIdx) { // an & before a ? must be escaped
                    return false
                }
            }
            return !(!url.contains("://") || (url.startsWith("http://") || url.startsWith("https://")) || StringUtils.isNullOrEmpty(
                DeepLinkHelper.getFeatureString(this)
            ))
        }

    /**
     * The new URL is not trimmed here, and params and options are shared with this link.
     */
    override fun withUrl(url: String): IDeepLink = DeepLink(url, params, options2)

    fun urlMatches(rhs: String): Boolean {
        var myUrl = this.url
        if (myUrl.indexOf("://") != -1) {
            myUrl = myUrl.substring(myUrl.indexOf("://") + "://".length)
        }
        var otherUrl = rhs
        if (rhs.indexOf("://") != -1) {
            otherUrl = otherUrl.substring(rhs.indexOf("://") + "://".length)
        }
        return myUrl.equals(otherUrl, true)
    }

    /**
     * Params are mutable and can be shared between links, so equality and hashCode can change
     * after applyOrganization.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeepLink) return false
        if (url != other.url) return false
        if (params != other.params) return false
        return options2 == other.options2
    }

    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + params.hashCode()
        return 31 * result + options2.hashCode()
    }

    override fun toString(): String = "DeepLink(url=$url, params=$params, options=$options2)"

    companion object {
        @JvmName("create")
        fun create(deepLink: IDeepLink): DeepLink = DeepLink(deepLink)

        @JvmName("createFromWP")
        fun createFromWP(deepLink: IWPDeepLink): DeepLink {
            val link = deepLink as? IDeepLink
            if (link == null) {
                val options = HashSet<DeepLinkOption>()
                deepLink.options?.forEach { deepLinkOption ->
                    options.add(DeepLinkOption.valueOf(deepLinkOption.name))
                }
                return DeepLink(url = deepLink.url ?: "", options = options)
            }
            return DeepLink(link)
        }

        @JvmStatic
        fun fromDeepLink(link: IDeepLink?): DeepLink? {
            // A null link is returned as null.
            if (link == null) return null

            return create(link)
        }

        @JvmStatic
        fun fromWPDeepLink(link: IWPDeepLink?): DeepLink? {
            // A null link is returned as null.
            if (link == null) return null

            return createFromWP(link)
        }

        fun createFromParts(
            url: String?,
            params: MutableMap<DeepLinkParam, Any?>?,
            options: MutableSet<DeepLinkOption>?
        ): DeepLink {
            // Null parts become an empty string, an empty EnumMap and an empty HashSet. Only the
            // URL is trimmed.
            val trimmedUrl = url?.trim() ?: ""
            val linkParams: MutableMap<DeepLinkParam, Any?> = params ?: EnumMap(DeepLinkParam::class.java)
            val linkOptions: MutableSet<DeepLinkOption> = options ?: HashSet()
            return DeepLink(trimmedUrl, linkParams, linkOptions)
        }
    }
}
