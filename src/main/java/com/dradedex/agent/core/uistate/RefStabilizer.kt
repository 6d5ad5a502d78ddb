package com.dradedex.agent.core.uistate

/** How many per-snapshot center maps are kept; a citation of an older snapshot resolves as [Resolved.Stale]. */
private const val KEEP_CENTERS = 20

/** Largest center shift, as a share of the smaller screen side, that keeps a ref cited from an earlier snapshot current. */
const val STABLE_REF_MAX_SHIFT = 0.15

/**
 * Gives the model `@eN` refs that stay the same across successive screen snapshots of one
 * package, and maps them back to the port refs of the latest snapshot.
 *
 * A ref cited from an earlier snapshot resolves only while its element is still present and its
 * center has not moved more than [STABLE_REF_MAX_SHIFT] of the smaller screen side since then.
 * Mutable state lives only here; [ModelSnapshot] itself is an immutable value. Not
 * thread-safe — one holder per client.
 */
class RefStabilizer(private val prefix: String = "s") {

    var latest: ModelSnapshot? = null
        private set
    private var count = 0

    private var nextRef = 1
    private var born: Map<String, Int> = emptyMap()
    private val centers = LinkedHashMap<Int, Map<String, Pair<Int, Int>>>()

    /**
     * Gives [port]'s elements model refs: an element keeps the previous snapshot's ref when it is
     * identifiable, unique by key on both screens and relocated to its own index; every other
     * element gets a fresh `@eN`.
     */
    fun next(port: ScreenSnapshot): ModelSnapshot {
        count += 1
        // Refs carry over only within one package; after a package change every element gets a
        // fresh ref.
        val prev = latest?.takeIf { it.port.packageName == port.packageName }
        // Distance thresholds scale with the smaller side; at 1080 wide the 2% list threshold is
        // 21.6 px.
        val minSide = minOf(port.width, port.height)

        val oldLoc = prev?.let { p -> locators(p.screen) }.orEmpty()
        val newLoc = locators(port)
        // Whether the screen as a whole stayed put; only computed when a list element needs it.
        val stable by lazy { stationary(oldLoc, newLoc, minSide * 0.02) }

        // Old element indexes by key, and how often each key occurs on the new screen.
        val oldIdsByKey = prev?.elements
            ?.withIndex()
            ?.groupBy { (_, el) -> key(el) }
            ?.mapValues { (_, hits) -> hits.map { it.index } }
            ?: emptyMap()
        val newKeyCount = port.elements.groupingBy { key(it) }.eachCount()

        val oldRefAt = LinkedHashMap<String, String>() // model ref -> port ref
        val modelRef = HashMap<String, Int>()          // model ref -> birth snapshot number
        val stabilized = port.elements.mapIndexed { i, el ->
            val k = key(el)
            val oi = oldIdsByKey[k]
                ?.singleOrNull()
                ?.takeIf { identifiable(el) && newKeyCount[k] == 1 }
                ?.takeIf { old -> relocate(oldLoc[old], oldLoc, newLoc, minSide) == Relocation.Found(i) }
                // Elements inside a scrolling list keep their ref only if the screen stayed put
                // and the element itself barely moved.
                ?.takeIf { old ->
                    !((oldLoc[old].inList || newLoc[i].inList) &&
                        (!stable || !(shift(oldLoc[old], newLoc[i]) <= minSide * 0.02)))
                }
            // nextRef never resets, so a fresh ref never reuses one handed out earlier.
            val ref = oi?.let { prev?.elements?.get(it)?.ref } ?: ("@e" + nextRef++)
            // A kept ref keeps its birth number, and a new one is born in this snapshot.
            modelRef[ref] = born[ref] ?: count
            oldRefAt[ref] = el.ref
            el.copy(ref = ref)
        }

        // Replaced, not merged, so refs absent from this snapshot drop out and citing them
        // resolves as Stale.
        born = modelRef
        centers[count] = stabilized.associate { it.ref to (it.centerX to it.centerY) }
        // Evicts the oldest snapshots first, by insertion order; citations of evicted snapshots
        // fail at the centers lookup.
        while (centers.size > KEEP_CENTERS) centers.remove(centers.keys.first())

        return ModelSnapshot(prefix + count, port, stabilized, oldRefAt).also { latest = it }
    }

    /** The full state, for persistence; [restoreState] takes it back. */
    fun exportState(): RefStabilizerState =
        RefStabilizerState(count, born, latest, LinkedHashMap(centers), nextRef)

    fun restoreState(state: RefStabilizerState) {
        count = state.count
        born = state.born
        latest = state.latest
        centers.clear()
        centers.putAll(state.centers)
        nextRef = state.nextRef
    }

    /**
     * [snapshotId] + [ref] from any action → the PORT ref to dispatch to, or [Resolved.Stale].
     * A ref cited from an earlier snapshot is current only if its center moved no more than
     * [STABLE_REF_MAX_SHIFT] of the smaller screen side since that snapshot.
     */
    fun resolve(ref: String, snapshotId: String): Resolved {
        val cur = latest ?: return Resolved.Stale
        // With prefix "s", "s7" gives 7; ids without the prefix or outside 1..count are stale.
        val num = snapshotId.removePrefix(prefix).takeIf { snapshotId.startsWith(prefix) }
            ?.toIntOrNull()?.takeIf { it in 1..count } ?: return Resolved.Stale
        val monetizeAt = born[ref] ?: return Resolved.Stale   // never minted by this stabilizer
        // A ref born in snapshot 5 cannot have been cited from snapshot 3.
        if (monetizeAt > num) return Resolved.Stale           // cited before it was born
        val portRef = cur.toPort[ref] ?: return Resolved.Stale     // not in the current snapshot

        // A citation of the latest snapshot needs no shift check.
        if (num != count) {
            val cited = centers[num]?.get(ref) ?: return Resolved.Stale
            val now = centers[count]?.get(ref) ?: return Resolved.Stale
            // At 1080 x 2400 the bound is 1080 * 0.15 = 162 px.
            val bound = minOf(cur.port.width, cur.port.height) * STABLE_REF_MAX_SHIFT
            if (Math.hypot((cited.first - now.first).toDouble(), (cited.second - now.second).toDouble()) > bound) {
                return Resolved.Stale
            }
        }
        return Resolved.Current(portRef, cur.port.snapshotId, num != count)
    }

    /** Only an element with a name or a resource id can keep its ref. */
    private fun identifiable(e: UiElement) = e.name.isNotBlank() || !e.resourceId.isNullOrBlank()

    /**
     * NUL separators keep adjacent fields from running together into another element's key.
     */
    private fun key(e: UiElement) = "${e.role}\u0000${e.name}\u0000${e.resourceId ?: ""}"

    private fun shift(a: ElementLocator, b: ElementLocator): Double =
        Math.hypot((a.centerX - b.centerX).toDouble(), (a.centerY - b.centerY).toDouble())

    /**
     * One locator per element: its identity, center, the last non-blank name before it, and
     * whether its normalized center lies inside another, scrollable element.
     */
    private fun locators(s: ScreenSnapshot): List<ElementLocator> {
        // Bounds need four entries because indexes 0 to 3 are read below.
        val scrollables = s.elements.filter { it.scrollable && it.bounds.size == 4 }
        var lastName: String? = null
        return s.elements.map { el ->
            val nx = normalize(el.centerX, s.width)
            val ny = normalize(el.centerY, s.height)
            val inList = scrollables.any { list ->
                list !== el &&
                    list.bounds[0] <= nx && nx <= list.bounds[2] &&
                    list.bounds[1] <= ny && ny <= list.bounds[3]
            }
            val locator = ElementLocator(el.role, el.name, el.resourceId, el.centerX, el.centerY, lastName, el.hint, inList)
            // Set after the locator is built, so it records the name before this element, not its
            // own.
            if (el.name.isNotBlank()) lastName = el.name
            locator
        }
    }

}
