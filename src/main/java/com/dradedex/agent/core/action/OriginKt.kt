package com.dradedex.agent.core.action
