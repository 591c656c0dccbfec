/*
 * Supplies fixed SKU id lists, each holding only the "remove_ads" entry.
 */
package app.billing

import java.util.Arrays

object SkuCatalog {

    private val SUBSCRIPTIONS_SKUS = arrayOf("remove_ads")

    val removeAdsSkus: List<String>
        get() = listOf("remove_ads")

    /**
     * Arrays.asList gives a fixed-size list, so adding or removing elements throws.
     */
    val subscriptionsSkus: List<String>
        get() = Arrays.asList(*SUBSCRIPTIONS_SKUS)
}
