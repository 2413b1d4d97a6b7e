/*
 * Holds a fixed snapshot of graphics hardware details, built through a fluent builder. Callers set
 * any of nine nullable fields on BuilderImpl, and each setter returns the same builder so calls
 * can be chained. build() hands the builder to the constructor, which copies each current value
 * once. Fields that are never set stay null, so every getter may return null.
 */
package games.my.mrgs.internal

import games.my.mrgs.MRGSDevice.GraphicsInfo

internal class GraphicsInfoImpl(builder: BuilderImpl) : GraphicsInfo() {

    /**
     * Values are read from the builder only at construction, so setting them on the builder
     * afterwards does not change this instance.
     */
    private val id = builder.getId()

    private val name = builder.getName()

    private val type = builder.getType()

    private val vendor = builder.getVendor()

    private val vendorId = builder.getVendorId()

    private val version = builder.getVersion()

    private val memorySize = builder.getMemorySize()

    private val multiThreaded = builder.getMultiThreaded()

    private val shaderLevel = builder.getShaderLevel()

    override fun getId(): String? {
        return id
    }

    override fun getName(): String? {
        return name
    }

    override fun getType(): String? {
        return type
    }

    override fun getVendor(): String? {
        return vendor
    }

    override fun getVendorId(): String? {
        return vendorId
    }

    override fun getVersion(): String? {
        return version
    }

    override fun getMemorySize(): String? {
        return memorySize
    }

    /**
     * Null here means the value was never set, which is distinct from false.
     */
    override fun isMultiThreaded(): Boolean? {
        return multiThreaded
    }

    override fun getShaderLevel(): String? {
        return shaderLevel
    }

    /**
     * Collects values until build(). Calling a setter twice keeps only the last value, and passing
     * null clears that field back to unset.
     */
    class BuilderImpl : GraphicsInfo.Builder {
        private var id: String? = null
        private var name: String? = null
        private var type: String? = null
        private var vendor: String? = null
        private var vendorId: String? = null
        private var version: String? = null
        private var memorySize: String? = null
        private var multiThreaded: Boolean? = null
        private var shaderLevel: String? = null

        override fun setId(id: String?): BuilderImpl {
            this.id = id
            return this
        }

        override fun setName(name: String?): BuilderImpl {
            this.name = name
            return this
        }

        override fun setType(type: String?): BuilderImpl {
            this.type = type
            return this
        }

        override fun setVendor(vendor: String?): BuilderImpl {
            this.vendor = vendor
            return this
        }

        override fun setVendorId(vendorId: String?): BuilderImpl {
            this.vendorId = vendorId
            return this
        }

        override fun setVersion(version: String?): BuilderImpl {
            this.version = version
            return this
        }

        override fun setMemorySize(memorySize: String?): BuilderImpl {
            this.memorySize = memorySize
            return this
        }

        override fun setMultiThreaded(multiThreaded: Boolean?): BuilderImpl {
            this.multiThreaded = multiThreaded
            return this
        }

        override fun setShaderLevel(shaderLevel: String?): BuilderImpl {
            this.shaderLevel = shaderLevel
            return this
        }

        /**
         * The GraphicsInfoImpl constructor reads the collected values through these getters.
         */
        fun getId(): String? {
            return id
        }

        fun getName(): String? {
            return name
        }

        fun getType(): String? {
            return type
        }

        fun getVendor(): String? {
            return vendor
        }

        fun getVendorId(): String? {
            return vendorId
        }

        fun getVersion(): String? {
            return version
        }

        fun getMemorySize(): String? {
            return memorySize
        }

        fun getMultiThreaded(): Boolean? {
            return multiThreaded
        }

        fun getShaderLevel(): String? {
            return shaderLevel
        }

        /**
         * Each call makes a new, independent instance from the current values, so one builder can
         * be reused after some fields are changed.
         */
        override fun build(): GraphicsInfo {
            return GraphicsInfoImpl(this)
        }
    }
}
