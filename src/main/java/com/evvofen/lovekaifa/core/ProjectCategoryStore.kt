/*
 * Caches a map from project category id to display title in a StateFlow, seeded with built-in
 * defaults. titleOf reads the current map synchronously. preload, ensureLoaded and refresh start
 * one background fetch from ClientRepository, and a non-empty result replaces the map. Two atomic
 * flags coordinate this: one marks a fetch in flight and the other marks a successful load.
 */
package com.evvofen.lovekaifa.core

import android.util.Log
import com.evvofen.lovekaifa.data.ClientRepository
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 服务端项目分类的内存缓存。
 *
 * 直接拿 ClientRepository 自行拉取；失败时 titleOf 仍会兜底到分类 id 原文
 * 或 DEFAULTS，避免出现空字符串。
 */
object ProjectCategoryStore {
    /**
     * SupervisorJob means a failed fetch coroutine does not cancel the scope, so later refreshes
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()

    /** 默认分类（兜底用）。 */
    private val DEFAULTS: Map<String, String> = mapOf(
        "web" to "Web 网站",
        "mobile" to "移动应用",
        "miniapp" to "小程序",
        "ai" to "AI 应用",
        "design" to "设计",
        "backend" to "后端服务",
        "embedded" to "嵌入式"
    )

    /** 分类 id → 中文名。包含 DEFAULTS 兜底 + 服务端下发覆盖。 */
    private val _titles = MutableStateFlow<Map<String, String>>(DEFAULTS)
    val titles: StateFlow<Map<String, String>> = _titles.asStateFlow()

    private val loading = AtomicBoolean(false)
    private val loadedOnce = AtomicBoolean(false)

    private const val TAG = "ProjectCategory"

    /**
     * 根据分类 id 拿中文名；未命中时：
     *  - 若含非 ASCII 字符（例如直接是中文），原样返回；
     *  - 否则按小写查 DEFAULTS，仍未命中则返回分类 id 本身（避免空标签）。
     */
    fun titleOf(categoryId: String?): String {
        val id = categoryId?.trim().orEmpty()
        // A null or blank id falls back to the "backend" default title.
        if (id.isEmpty()) return DEFAULTS.getValue("backend")
        val current = _titles.value
        current[id]?.let { return it }
        // For example, "Web" misses as typed, then "web" hits the default entry.
        val lowerId = id.lowercase()
        current[lowerId]?.let { return it }
        // 中文或未知编码，直接原样展示
        if (id.any { it.code > 127 }) return id
        // An unknown ASCII id such as "iot" comes back unchanged.
        return DEFAULTS[lowerId] ?: id
    }

    /** 只在未加载过且未在加载中时发起拉取。 */
    fun preload(repo: ClientRepository) {
        if (loadedOnce.get() || loading.get()) return
        refresh(repo, force = false)
    }

    /** 刷新；默认强制。 */
    fun refresh(repo: ClientRepository, force: Boolean = true) {
        if (!force && loadedOnce.get()) return
        // Only one fetch runs at a time; a call made while another is in flight is dropped, even
        // with force = true.
        if (!loading.compareAndSet(false, true)) return
        scope.launch {
            try {
                mutex.withLock {
                    // A failure becomes an empty list, so the titles stay as they were and
                    // loadedOnce stays false, which lets a later call retry.
                    val list = runCatching { repo.projectCategories() }
                        .getOrElse { e ->
                            Log.w(TAG, "load categories fail: ${e.message}")
                            emptyList()
                        }
                    if (list.isNotEmpty()) {
                        // The map is rebuilt from DEFAULTS, so server entries add titles or
                        // override default ones but never remove a default key.
                        val next = DEFAULTS.toMutableMap()
                        list.forEach { dto ->
                            val id = dto.id?.trim().orEmpty()
                            val title = dto.title?.trim().orEmpty()
                            // Entries with a blank id or title are skipped rather than stored as
                            // empty labels.
                            if (id.isNotBlank() && title.isNotBlank()) next[id] = title
                        }
                        _titles.value = next
                        loadedOnce.set(true)
                        Log.i(TAG, "loaded ${next.size} categories")
                    }
                }
            } finally {
                // The flag is reset in finally, so a fetch that throws or is cancelled does not
                // block later fetches.
                loading.set(false)
            }
        }
    }

    /** 确保本地已有数据（惰性拉取一次）。 */
    fun ensureLoaded(repo: ClientRepository) {
        if (loadedOnce.get()) return
        refresh(repo, force = false)
    }
}
