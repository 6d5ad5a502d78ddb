package com.dradedex.agent.ui.components
