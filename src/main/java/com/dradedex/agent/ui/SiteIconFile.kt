/*
 * Turns SiteLooks icon lookup into a (String) -> File function value, passing each site string
 * straight through.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.browser.SiteLooks
import java.io.File

/** Resolves a site's icon file. */
internal class SiteIconFile(private val looks: SiteLooks) : (String) -> File {

  override fun invoke(site: String): File = looks.iconFile(site)
}
