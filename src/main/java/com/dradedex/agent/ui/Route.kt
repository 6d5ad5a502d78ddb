package com.dradedex.agent.ui

/** The app's pages; the chat is the start page under every other. */
enum class Route {
    Chat, Settings, Models, SpeechModel, About, License, Browser, Memory, Run, Source, Plans, Screens,
    PhoneSetup, Welcome, ModelSetup,
}
