package com.dradedex.agent.core.mcp

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Computer access over USB: builds the connection info file and the shell wrapper
 * that a computer runs through adb to turn that access on or off.
 */
object McpUsb {

    /**
     * Pretty printing writes `"boot": "value"` with a space after the colon, which the wrapper's
     * grep for `"boot": *"…"` expects; a compact encoder still matches.
     */
    private val pretty = Json { prettyPrint = true }

    const val INFO_FILE = "mcp-usb.json"
    const val SCRIPT = "connect-computer.sh"

    /** The info json:
     *  - `api_url` — the local HTTP API base URL.
     *  - `transport` + `url` — the MCP endpoint, spoken over streamable HTTP.
     *  - `headers` — the Authorization header an MCP client sends; `token` is the same
     *    token on its own.
     *  - `port` + `forward` — the port and the adb forward command for it.
     *  - `boot` — the boot value passed in by the caller; the script waits until the file
     *    carries the current one. */
    fun info(port: Int, token: String, boot: String): String = pretty.encodeToString(
        JsonObject.serializer(),
        buildJsonObject {
            put("api_version", 1)
            put("api_url", "http://127.0.0.1:$port/api/v1")
            put("transport", "streamable-http")
            put("url", "http://127.0.0.1:$port/mcp")
            putJsonObject("headers") { put("Authorization", "Bearer $token") }
            put("token", token)
            put("port", port)
            put("forward", forward(port))
            // Keep boot a JSON string: the wrapper only matches a quoted value equal to the boot
            // count it read itself.
            put("boot", boot)
        },
    ) + "\n"

    fun forward(port: Int): String = "adb forward tcp:$port tcp:$port"

    /**
     * The wrapper script, run as the adb shell user:
     *  - without arguments: runs the helper script if present, starts the service with
     *    [onAction], waits (up to ~15s) for the info file of this boot, then prints the
     *    forward command and the info file;
     *  - `off`: starts the service with [offAction] and waits (up to ~10s) for the info
     *    file to be deleted.
     */
    fun script(
        scriptPath: String,
        helperScript: String,
        infoPath: String,
        component: String,
        onAction: String,
        offAction: String,
        port: Int,
    ): String {
        val rerun = "adb shell sh $scriptPath"
        // The wrapper exits unless uid is 2000, the adb shell user. It reads boot_count before
        // starting the service, so an info file left from an earlier boot never ends the wait. It
        // treats output containing "rror" or "xception" as failure, which catches both
        // capitalisations.
        return """
            |#!/system/bin/sh
            |# Written by Hana. Lets AI tools on a computer use Hana over USB: $rerun   (turn off: $rerun off)
            |if [ "${'$'}(id -u)" != "2000" ]; then
            |  echo "Run this from a computer over USB: $rerun"
            |  exit 1
            |fi
            |info=${quote(infoPath)}
            |if [ "${'$'}1" = "off" ]; then
            |  out=${'$'}(am start-foreground-service -n ${quote(component)} -a ${quote(offAction)} 2>&1)
            |  case "${'$'}out" in *rror*|*xception*) echo "${'$'}out"; exit 1 ;; esac
            |  i=0
            |  while [ -f "${'$'}info" ]; do
            |    i=$((i + 1))
            |    if [ ${'$'}i -gt 10 ]; then echo "Hana did not confirm. Open Hana > Settings > Computer access (MCP) and turn off USB there."; exit 1; fi
            |    sleep 1
            |  done
            |  echo "Computer access over USB is off. The old token no longer works."
            |  exit 0
            |fi
            |if [ -f ${quote(helperScript)} ]; then
            |  sh ${quote(helperScript)} || echo "Phone control is not ready yet; tasks that operate apps wait until it is."
            |fi
            |boot=${'$'}(settings get global boot_count 2>/dev/null)
            |out=${'$'}(am start-foreground-service -n ${quote(component)} -a ${quote(onAction)} 2>&1)
            |case "${'$'}out" in *rror*|*xception*) echo "${'$'}out"; echo "Is Hana installed and up to date?"; exit 1 ;; esac
            |i=0
            |until grep -q "\"boot\": *\"${'$'}boot\"" "${'$'}info" 2>/dev/null; do
            |  i=$((i + 1))
            |  if [ ${'$'}i -gt 15 ]; then echo "Hana did not open the connection. Open Hana > Settings > Computer access (MCP) to see why, then run this again."; exit 1; fi
            |  sleep 1
            |done
            |echo "Computer access over USB is on. On the computer, run: ${forward(port)}"
            |echo "Then add this MCP server (Streamable HTTP) to your AI tool:"
            |cat "${'$'}info"
            |""".trimMargin()
    }

    /** Single-quotes a value for the shell so a path can't break the wrapper. */
    private fun quote(s: String): String = "'" + s.replace("'", "'\\''") + "'"
}
