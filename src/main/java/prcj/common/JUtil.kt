/*
 * Holds the callback type through which work hands back its single result.
 */
package prcj.common

class JUtil {
    interface RsltUnit<T> {
        fun done(rslt: T)
    }
}
