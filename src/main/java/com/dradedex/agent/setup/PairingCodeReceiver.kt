package com.dradedex.agent.setup

import com.dradedex.agent.cap.phone.setup.PairingCodeInput

/** 페어링 코드 수신처 — cap-phone 의 [PairingCodeInput] 슬롯. */
class PairingCodeReceiver : PairingCodeInput()
