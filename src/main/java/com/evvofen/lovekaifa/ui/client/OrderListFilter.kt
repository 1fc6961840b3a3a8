/*
 * Order list filter choices, each with a key and a display label.
 */
package com.evvofen.lovekaifa.ui.client

/** 订单列表的筛选项。 */
enum class OrderListFilter(val key: String, val label: String) {
    All("all", "全部"),
    Unpaid("unpaid", "待支付"),
    Paid("paid", "已支付"),
    Completed("completed", "已完成"),
}
