/*
 * Defines SandboxService, which inherits everything from SandboxForeground and adds nothing.
 */
package com.dradedex.agent.sandbox

import com.dradedex.agent.cap.sandbox.SandboxForeground

class SandboxService : SandboxForeground()
