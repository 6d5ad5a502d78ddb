package com.dradedex.agent.shell

import com.dradedex.agent.cap.phone.shell.HandoffProvider

/** 핸드오프 교환 Provider — cap-phone 의 [HandoffProvider] 슬롯. */
class HelperHandoffProvider : HandoffProvider()
