/*
 * Holds a fixed copy of the settings for the saved-games screen, taken from a mutable Builder.
 * Callers chain the Builder setters and then call build(), which passes the Builder itself to the
 * constructor. The constructor reads each getter once, so changing the Builder afterwards does not
 * alter an object already built. A null title becomes an empty string, and any non-positive
 * snapshot limit becomes -1.
 */
package games.my.mrgs.authentication.google.play.internal.snapshot

import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesParams

class ShowSavedGamesParams(builder: Builder) : MRGSGpgShowSavedGamesParams() {
    private val title: String = builder.getTitle() ?: ""
    private val addButtonAllowed: Boolean = builder.getAddButtonAllowed()
    private val deleteAllowed: Boolean = builder.getDeleteAllowed()
    /**
     * Every non-positive input maps to -1: for example, 0 and -5 both give -1, while 3 stays 3.
     */
    private val maxSnapshots: Int = if (builder.getMaxSnapshots() > 0) builder.getMaxSnapshots() else -1

    override fun getTitle(): String {
        return title
    }

    override fun isAddButtonAllowed(): Boolean {
        return addButtonAllowed
    }

    override fun isDeleteAllowed(): Boolean {
        return deleteAllowed
    }

    override fun getMaxSnapshots(): Int {
        return maxSnapshots
    }

    override fun toString(): String {
        return "MRGSGpgShowSavedGamesParams(" +
                "title='$title', " +
                "addButtonAllowed=$addButtonAllowed, " +
                "deleteAllowed=$deleteAllowed, " +
                "maxSnapshots=$maxSnapshots" +
                ')'
    }

    class Builder : MRGSGpgShowSavedGamesParams.Builder() {
        private var title: String? = null
        /**
         * Adding and deleting stay allowed unless a caller turns them off; the title stays null
         * and the limit -1 until they are set.
         */
        private var addButtonAllowed = true
        private var deleteAllowed = true
        private var maxSnapshots = -1

        fun getTitle(): String? = title

        fun getAddButtonAllowed(): Boolean = addButtonAllowed

        fun getDeleteAllowed(): Boolean = deleteAllowed

        fun getMaxSnapshots(): Int = maxSnapshots

        override fun setTitle(title: String?): MRGSGpgShowSavedGamesParams.Builder {
            this.title = title
            return this
        }

        override fun setAddButtonAllowed(addButtonAllowed: Boolean): MRGSGpgShowSavedGamesParams.Builder {
            this.addButtonAllowed = addButtonAllowed
            return this
        }

        override fun setDeleteAllowed(deleteAllowed: Boolean): MRGSGpgShowSavedGamesParams.Builder {
            this.deleteAllowed = deleteAllowed
            return this
        }

        override fun setMaxSnapshots(maxSnapshots: Int): MRGSGpgShowSavedGamesParams.Builder {
            this.maxSnapshots = maxSnapshots
            return this
        }

        override fun build(): MRGSGpgShowSavedGamesParams {
            return ShowSavedGamesParams(this)
        }
    }
}
