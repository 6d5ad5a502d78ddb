package com.dradedex.agent.cap.phone.a11y

/** Thrown when a tool cannot act on the phone; [hint] is the message. */
class PhoneUnavailable(val hint: String) : Exception(hint)
