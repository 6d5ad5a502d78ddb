package com.dradedex.agent.core.cap.web

import com.dradedex.agent.core.observation.ObsKind
import com.dradedex.agent.core.observation.Observation
import com.dradedex.agent.core.observation.Place
import com.dradedex.agent.core.observation.Trust

/** A read of page text as an observation; the page's own words, so untrusted. */
fun webRead(text: String, targetUrl: String?): Observation = Observation(
    kind = ObsKind.Read,
    text = text,
    source = "web",
    place = targetUrl?.let(Place::page),
    trust = Trust.Untrusted,
)
