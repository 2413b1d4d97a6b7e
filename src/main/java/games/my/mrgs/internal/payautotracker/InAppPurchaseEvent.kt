/*
 * Bundles a receipt, its products and optional device, user and app metadata into one immutable
 * value that the Api sends for validation.
 */
package games.my.mrgs.internal.payautotracker

internal class InAppPurchaseEvent {

    /**
     * Mutable holder filled by the public constructor's lambda; each field stays null unless the
     * block sets it.
     */
    class Builder {
        var appsflyerId: String? = null
        var userId: String? = null
        var deviceId: String? = null
        var idfa: String? = null
        var idfv: String? = null
        var localeCountryCode: String? = null
        var installerSource: String? = null
        var appVersionName: String? = null
        var appVersionBuild: String? = null
    }

    val products: List<Product>
    val appsflyerId: String?
    val userId: String?
    val deviceId: String?
    val idfa: String?
    val idfv: String?

    val localeCountryCode: String?
    val installerSource: String?
    val appVersionName: String?
    val appVersionBuild: String?

    val receipt: Receipt

    /**
     * Creates a fresh Builder, runs the block on it, then copies its fields into vals, so
     * InAppPurchaseEvent(products, receipt) { userId = "u1" } leaves every other metadata field
     * null.
     */
    constructor(products: List<Product>, receipt: Receipt, block: Builder.() -> Unit) : this(products, receipt, Builder().also(block))

    private constructor(products: List<Product>, receipt: Receipt, builder: Builder) {
        this.products = products
        this.receipt = receipt
        appsflyerId = builder.appsflyerId
        userId = builder.userId
        deviceId = builder.deviceId
        idfa = builder.idfa
        idfv = builder.idfv
        localeCountryCode = builder.localeCountryCode
        installerSource = builder.installerSource
        appVersionName = builder.appVersionName
        appVersionBuild = builder.appVersionBuild
    }
}
