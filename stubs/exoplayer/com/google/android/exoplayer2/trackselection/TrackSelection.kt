// Stand-in for ExoPlayer 2.10's API (no playback), kept in stubs/: only what ExoUtils calls.
// It plays and draws nothing; it keeps what it is given so tests can read it back.
package com.google.android.exoplayer2.trackselection

import com.google.android.exoplayer2.source.TrackGroupArray

interface TrackSelection {
    interface Factory
}

class AdaptiveTrackSelection private constructor() {
    class Factory : TrackSelection.Factory
}

class DefaultTrackSelector(val trackSelectionFactory: TrackSelection.Factory) {
    /** null unless a test sets it; nothing here creates one. */
    var currentMappedTrackInfo: MappedTrackInfo? = null

    var parameters: Parameters = Parameters(emptySet(), emptyMap())
        private set

    fun buildUponParameters(): ParametersBuilder = ParametersBuilder(parameters)

    /**
     * Only stores them; the real selector also invalidates its current selection.
     */
    fun setParameters(builder: ParametersBuilder) { parameters = builder.build() }

    /** One TrackGroupArray per renderer. */
    class MappedTrackInfo(val rendererTrackGroups: List<TrackGroupArray>) {
        val rendererCount: Int get() = rendererTrackGroups.size

        fun getTrackGroups(rendererIndex: Int): TrackGroupArray = rendererTrackGroups[rendererIndex]
    }

    /**
     * Unlike ExoPlayer's, tracks stay unsorted and equality is by identity.
     */
    class SelectionOverride(val groupIndex: Int, vararg val tracks: Int)

    /** [disabledRenderers]: indexes of disabled renderers; [selectionOverrides]: renderer index -> groups -> override. */
    class Parameters internal constructor(
        val disabledRenderers: Set<Int>,
        val selectionOverrides: Map<Int, Map<TrackGroupArray, SelectionOverride>>
    ) {
        fun getSelectionOverride(rendererIndex: Int, groups: TrackGroupArray): SelectionOverride? =
            selectionOverrides[rendererIndex]?.get(groups)
    }

    class ParametersBuilder internal constructor(from: Parameters) {
        private val disabled = from.disabledRenderers.toMutableSet()
        private val overrides = from.selectionOverrides.mapValuesTo(mutableMapOf()) { it.value.toMutableMap() }

        fun setRendererDisabled(rendererIndex: Int, disabled: Boolean): ParametersBuilder = apply {
            if (disabled) this.disabled.add(rendererIndex) else this.disabled.remove(rendererIndex)
        }

        fun setSelectionOverride(rendererIndex: Int, groups: TrackGroupArray, override: SelectionOverride): ParametersBuilder =
            apply { overrides.getOrPut(rendererIndex) { mutableMapOf() }[groups] = override }

        fun clearSelectionOverrides(rendererIndex: Int): ParametersBuilder = apply { overrides.remove(rendererIndex) }

        internal fun build(): Parameters =
            Parameters(disabled.toSet(), overrides.mapValues { it.value.toMap() })
    }
}
