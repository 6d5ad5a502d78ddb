package com.dradedex.agent.core.tool

/**
 * What a tool does, independent of its name: tools of different surfaces (phone_tap, web_tap)
 * and renamed tools share one verb. [Other] stands for a name no known tool carries.
 */
enum class Verb {
    // Screen reading
    Observe, ListElements, Screenshot, Describe, FindVisually, Diagnose, ViewPastScreens,
    ViewUserScreen, ReadPage,
    // Screen acting
    Tap, Scroll, Swipe, TypeText, ClearText, Back, PressKey, Wait, WaitFor,
    // Opening and navigation
    LaunchApp, OpenLink, Navigate, Tabs,
    // Phone
    PhoneRun, PhoneCommand, PhoneDialog, PhoneEvent, PhoneFind, PhoneGesture, PhoneComment,
    PhoneSocialInteract, AppAfterTask, AddCalendarEvent, SetTimer, SetWheel, ShowAlarms, ShareText,
    // Sandbox and scripts
    RunCommand, RunBundledScript, Script, ReadFile, WriteFile, SearchFiles, ShareFile,
    // Asking and handing over
    AskUser, RequestConfirmation, HandToUser, HandleObstacle, EndNotDone,
    // Knowledge, memory and skills
    KnowledgeSearch, KnowledgeRead, SkillSearch, SkillRead, SkillSave, MemorySearch, MemorySave,
    ProfileEdit, FactQuery, FactAssert, TaskMemorySearch, TaskMemoryStep, TaskMemoryTimeline,
    // Runs, schedules and settings
    ScheduleTask, SpawnAgent, RunMacro, SettingsList, SettingsSet,
    // Registers and outside servers
    Collect, Query, Interact,
    Other,
}
