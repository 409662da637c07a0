package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest

/** The environment of one project: its facets, the toolchain choice it offers, and its checks. */
data class EnvironmentResponse(
    val project: String,
    val facets: List<FacetResponse>,
    val choice: ChoiceResponse?,
    val checks: List<CheckResponse>,
)

/** One thing the project uses, the version in use and the one configured, and its state. */
data class FacetResponse(
    val id: String,
    val label: String,
    val version: String?,
    val configured: String?,
    val state: String,
    val file: String? = null,
    val line: Int? = null,
    val source: String? = null,
)

/** The answer of one check, where it comes from, and the fix that is offered. */
data class CheckResponse(
    val key: String,
    val title: String,
    val status: String,
    val impact: String,
    val sentence: String,
    val file: String? = null,
    val line: Int? = null,
    val fix: FixResponse? = null,
)

/** A fix: a command to show, a run configuration to start, or a settings page of the client to open. */
data class FixResponse(
    val label: String,
    val command: String?,
    val runConfig: RunConfigurationRequest?,
    val settings: String? = null,
)

/** The installs of one kind of toolchain to choose from, the one chosen, the one in use and why. */
data class ChoiceResponse(
    val kind: String,
    val label: String,
    val installs: List<InstallResponse>,
    val chosen: String?,
    val used: String?,
    val reason: String?,
    val pinOffer: PinOfferResponse? = null,
)

/** One install offered in a choice. */
data class InstallResponse(
    val home: String,
    val version: String?,
    val source: String,
    val fits: Boolean,
    val vendor: String?,
    val because: String?,
)

/** The offer to write the chosen version into [file], the version [line], where [existing] is pinned now. */
data class PinOfferResponse(val file: String, val line: String, val existing: String?)
