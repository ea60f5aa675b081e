package com.obdaro.android.mln.session.events

/** Something that happened in the app, handed to every event recorder of the session. */
interface Event
