package com.evvofen.lovekaifa.ui.call

/** 默认实现：对任意条目都返回 null。 */
private object GroupCallNullKey : (Any) -> Any? {
    /**
     * Stateless singleton, so one instance serves every caller; the item is never inspected.
     */
    override fun invoke(item: Any): Any? = null
}
