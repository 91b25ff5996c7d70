/*
 * Extension functions on RulerHomeFragment, one per measuring tool, each starting that tool's
 * activity through IntentUtils.toActivity.
 */
package com.elmemex.ui.fragment

import com.elmemex.base.util.IntentUtils
import com.elmemex.ui.CompassActivity
import com.elmemex.ui.CycleRulerActivity
import com.elmemex.ui.DistanceActivity
import com.elmemex.ui.HandleActivity
import com.elmemex.ui.MirrorActivity
import com.elmemex.ui.SoundActivity

/**
 * context is the fragment's getContext(), which is null while the fragment is not attached, so
 * call these only while it is attached.
 */
fun RulerHomeFragment.cycleRulerAction() = IntentUtils.toActivity(context, CycleRulerActivity::class.java)

fun RulerHomeFragment.dbAction() = IntentUtils.toActivity(context, SoundActivity::class.java)

fun RulerHomeFragment.compassAction() = IntentUtils.toActivity(context, CompassActivity::class.java)

fun RulerHomeFragment.distanceAction() = IntentUtils.toActivity(context, DistanceActivity::class.java)

fun RulerHomeFragment.markAction() = IntentUtils.toActivity(context, HandleActivity::class.java)

fun RulerHomeFragment.mirrorAction() = IntentUtils.toActivity(context, MirrorActivity::class.java)
