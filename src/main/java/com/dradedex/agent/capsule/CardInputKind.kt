package com.dradedex.agent.capsule

/** What typed or spoken input on a card does: steer the run, answer its question, continue its chat, or start a task. */
enum class CardInputKind { Steer, Answer, Continue, Start }
