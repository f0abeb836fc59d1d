/*
 * Declares destroy() for objects holding native resources, plus a helper that destroys several
 * arguments in one call. A Disposable argument is destroyed directly; for an ArrayList, a Map's
 * values or another Iterable, only direct elements that are Disposable are destroyed, with no
 * descent into nested collections, and any other value, null included, is skipped.
 */
package uniffi.hv_mobile

interface Disposable {
    fun destroy()
    companion object {
        fun destroy(vararg args: Any?) {
            for (arg in args) {
                when (arg) {
                    is Disposable -> arg.destroy()
                    is ArrayList<*> -> {
                        for (idx in arg.indices) {
                            val element = arg[idx]
                            if (element is Disposable) {
                                element.destroy()
                            }
                        }
                    }
                    is Map<*, *> -> {
                        for (element in arg.values) {
                            if (element is Disposable) {
                                element.destroy()
                            }
                        }
                    }
                    is Iterable<*> -> {
                        for (element in arg) {
                            if (element is Disposable) {
                                element.destroy()
                            }
                        }
                    }
                }
            }
        }
    }
}
