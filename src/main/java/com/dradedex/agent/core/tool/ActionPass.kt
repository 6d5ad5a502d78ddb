/*
 * Declares an empty marker class with no members or behaviour.
 */
package com.dradedex.agent.core.tool

class ActionPass
