package games.my.mrgs.authentication.mygames

/**
 * Class which represents parameters to open a particular page inside MyGames Hub web app.
 * Can be initialized via one of the methods below.
 */
class MRGSMyGamesHubPage private constructor(internal val params: Map<String, Any>) {

    /**
     * Each page is a read-only map whose "content" value picks the page. The constant pages are
     * created once and shared by every caller.
     */
    companion object {
        /** Page-link to Home tab inside MyGames Hub web app */
        @JvmStatic
        val PAGE_HOME: MRGSMyGamesHubPage = MRGSMyGamesHubPage(mapOf("content" to "home"))
        /** Page-link to About tab inside MyGames Hub web app */
        @JvmStatic
        val PAGE_ABOUT: MRGSMyGamesHubPage = MRGSMyGamesHubPage(mapOf("content" to "about"))
        /** Page-link to Advent tab inside MyGames Hub web app */
        @JvmStatic
        val PAGE_ADVENT: MRGSMyGamesHubPage = MRGSMyGamesHubPage(mapOf("content" to "advent"))
        /** Page-link to Events tab inside MyGames Hub web app */
        @JvmStatic
        val PAGE_EVENTS: MRGSMyGamesHubPage = MRGSMyGamesHubPage(mapOf("content" to "events"))
        /** Page-link to Gifts list inside MyGames Hub web app */
        @JvmStatic
        val PAGE_GIFTS: MRGSMyGamesHubPage = MRGSMyGamesHubPage(mapOf("content" to "gifts"))
        /** Page-link to News tab inside MyGames Hub web app */
        @JvmStatic
        val PAGE_NEWS: MRGSMyGamesHubPage = MRGSMyGamesHubPage(mapOf("content" to "news"))
        /** Page-link to Promo Code enter form tab inside MyGames Hub web app */
        @JvmStatic
        val PAGE_PROMO_CODE: MRGSMyGamesHubPage = MRGSMyGamesHubPage(mapOf("content" to "promocode"))
        /** Page-link to Shop list inside MyGames Hub web app */
        @JvmStatic
        val PAGE_SHOP: MRGSMyGamesHubPage = MRGSMyGamesHubPage(mapOf("content" to "items"))
        /** Page-link to Top Up list inside MyGames Hub web app */
        @JvmStatic
        val PAGE_TOP_UP: MRGSMyGamesHubPage = MRGSMyGamesHubPage(mapOf("content" to "top_up"))

        /**
         * Creates a Page-link to some particular gift inside MyGames Hub web app.
         *
         * @param productId ID of the gift
         * @see MRGSMyGamesHubPage.PAGE_GIFTS
         */
        @JvmStatic
        fun giftsPage(productId: String): MRGSMyGamesHubPage {
            // Same "content" as PAGE_GIFTS, plus "product_id" naming the gift.
            val params = mapOf<String, Any>(
                "content" to "gifts",
                "product_id" to productId
            )
            return MRGSMyGamesHubPage(params)
        }

        /**
         * Creates a Page-link to some particular shop item inside MyGames Hub web app.
         *
         * @param productId ID of the shop item
         * @see MRGSMyGamesHubPage.PAGE_SHOP
         */
        @JvmStatic
        fun shopPage(productId: String): MRGSMyGamesHubPage {
            // The content value is "items", matching PAGE_SHOP, not "shop". "product_id" picks the
            // entry.
            val params = mapOf<String, Any>(
                "content" to "items",
                "product_id" to productId
            )
            return MRGSMyGamesHubPage(params)
        }

        /**
         * Creates a Page-link to some particular top up item inside MyGames Hub web app.
         *
         * @param productId ID of the top up item
         * @see MRGSMyGamesHubPage.PAGE_TOP_UP
         */
        @JvmStatic
        fun topUpPage(productId: String): MRGSMyGamesHubPage {
            // Same "content" as PAGE_TOP_UP, plus "product_id" naming the item.
            val params = mapOf<String, Any>(
                "content" to "top_up",
                "product_id" to productId
            )
            return MRGSMyGamesHubPage(params)
        }

        /**
         * Creates a Page-link to some particular news item inside MyGames Hub web app.
         *
         * @param newsSlug Slug of the news item
         * @see MRGSMyGamesHubPage.PAGE_NEWS
         */
        @JvmStatic
        fun newsPage(newsSlug: String): MRGSMyGamesHubPage {
            // The slug goes under "news_slug", not "product_id" as on the product pages.
            val params = mapOf<String, Any>(
                "content" to "news",
                "news_slug" to newsSlug
            )
            return MRGSMyGamesHubPage(params)
        }

        /**
         * Creates a Page-link to Promo Code screen with some particular code.
         *
         * @param code Promo Code
         * @see MRGSMyGamesHubPage.PAGE_PROMO_CODE
         */
        @JvmStatic
        fun promoCodePage(code: String): MRGSMyGamesHubPage {
            // The code goes under "code", and "content" is spelled "promocode" to match
            // PAGE_PROMO_CODE.
            val params = mapOf<String, Any>(
                "content" to "promocode",
                "code" to code
            )
            return MRGSMyGamesHubPage(params)
        }

        /**
         * Creates a custom Page-link to some arbitrary page inside MyGames Hub web app.
         *
         * @param params Parameters of the page
         */
        @JvmStatic
        fun customPage(params: Map<String, Any>): MRGSMyGamesHubPage {
            // toMap copies the entries into a new map, so later changes to a mutable map the
            // caller passed in do not reach this page. No key is required or checked here, not
            // even "content".
            val paramsCopy = params.toMap()
            return MRGSMyGamesHubPage(paramsCopy)
        }
    }
}
