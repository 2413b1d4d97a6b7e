package games.my.support

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

import games.my.support.internal.requireNotEmptyOr

/**
 * Pages available in the support widget.
 */
@SuppressLint("ParcelClassLoader")
class MGSupportWidgetPage(val path: String) : Parcelable {

    override fun toString(): String {
        return "MGSupportWidgetPage{path='$path'}"
    }

    /**
     * Reads the single string written by writeToParcel. A null path throws instead of producing a
     * page without a path. No equals is defined, so a page rebuilt here is never == HOME or any
     * other constant.
     */
    private constructor(`in`: Parcel) : this(requireNotNull(`in`.readString()))

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object Companion {

        /** Home page of the widget. */
        @JvmField
        val HOME = MGSupportWidgetPage("/")

        /** Feedback page. */
        @JvmField
        val FEEDBACK = MGSupportWidgetPage("/feedback/")

        /** Notifications page. */
        @JvmField
        val NOTIFICATIONS = MGSupportWidgetPage("/notifications/")

        /** Search page. */
        @JvmField
        val SEARCH = MGSupportWidgetPage("/search/")

        /** List of tickets page. */
        @JvmField
        val TICKETS_LIST = MGSupportWidgetPage("/ticket/list/")

        /**
         * Page of the given ticket.
         *
         * @param ticketId id of the ticket
         * @return a page instance.
         */
        @JvmStatic
        fun makeTicketPath(ticketId: String): MGSupportWidgetPage {
            // The id is inserted without escaping or a trailing slash. For example, "42" gives
            // "/ticket/view/42".
            ticketId.requireNotEmptyOr { "Ticked id cannot be null or empty." }
            return MGSupportWidgetPage("/ticket/view/$ticketId")
        }

        /**
         * Page of the given knowledge base category.
         *
         * @param categoryId id of the knowledge base category.
         * @return a page instance.
         */
        @JvmStatic
        fun makeCategoryPath(categoryId: String): MGSupportWidgetPage {
            // For example, "7" gives "/category/7".
            categoryId.requireNotEmptyOr { "Category id cannot be null or empty." }
            return MGSupportWidgetPage("/category/$categoryId")
        }

        /**
         * Page of the given article from the knowledge base.
         *
         * @param articleId id of the article.
         * @return a page instance.
         */
        @JvmStatic
        fun makeArticlePath(articleId: String): MGSupportWidgetPage {
            // For example, "15" gives "/article/15".
            articleId.requireNotEmptyOr { "Article id cannot be null or empty." }
            return MGSupportWidgetPage("/article/$articleId")
        }

        /**
         * Custom page.
         *
         * @param pagePath path to the page
         * @return a page instance.
         */
        @JvmStatic
        fun makeCustomPath(pagePath: String): MGSupportWidgetPage {
            // The path is used verbatim. No leading or trailing slash is added.
            pagePath.requireNotEmptyOr { "Path cannot be null or empty." }
            return MGSupportWidgetPage(pagePath)
        }

        /**
         * Parcel uses this to rebuild pages. newArray returns an array filled with nulls.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<MGSupportWidgetPage> =
            object : Parcelable.Creator<MGSupportWidgetPage> {
                override fun createFromParcel(`in`: Parcel): MGSupportWidgetPage {
                    return MGSupportWidgetPage(`in`)
                }

                override fun newArray(size: Int): Array<MGSupportWidgetPage?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
