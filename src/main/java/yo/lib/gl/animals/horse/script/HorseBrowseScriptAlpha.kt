/*
 * A horse behaviour script that loops through grazing, walking and turning by chaining
 * sub-scripts, where each finish listener picks the next step at random. It begins by grazing and,
 * while running, listens to the horse's control points so it can turn once the horse passes
 * leftEdge or rightEdge. doFinish removes that listener again.
 */
package yo.lib.gl.animals.horse.script

import random.RandomUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.Script
import rs.lib.mp.script.ScriptList
import yo.lib.gl.animals.horse.Horse

class HorseBrowseScriptAlpha(horse: Horse) : HorseScript(horse) {
    /**
     * NaN leaves that side without a limit, so needTurn never triggers for it.
     */
    var leftEdge: Float = Float.NaN
    var rightEdge: Float = Float.NaN

    override fun doStart() {
        graze()
        horse.onControlPoint.add(onControlPoint)
    }

    override fun doFinish() {
        horse.onControlPoint.remove(onControlPoint)
    }

    private val onControlPoint = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            // Checked at every control point, so a turn can interrupt a walk already in progress.
            if (needTurn()) turn()
        }
    }


    private val onGrazeFinish = Script.Listener {
        // With 10% chance isShortWalk is true, giving the short walk. Otherwise, 90% of the time,
        // the long walk runs.
        val isShortWalk = Math.random() < 0.1f
        go(isShortWalk)
    }

    private fun go(isShortWalk: Boolean) {
        // A short walk picks the range (1, 7); otherwise (2, 20) is used.
        val stepCount = if (isShortWalk) RandomUtils.nextInt(1, 7) else RandomUtils.nextInt(2, 20)
        val subList = ScriptList()
        var sub = HorseHeadScript(horse)
        sub.direction = if (!isShortWalk) 3 else 4
        subList.add(sub)
        run {
            val horseWalkScript = HorseWalkScript(horse)
            horseWalkScript.setStepCount(stepCount)
            subList.add(horseWalkScript)
        }
        runSubScript(subList, onGoFinish)
    }

    private val onGoFinish = Script.Listener {
        // Odds: 2.5% turn, then 5% of the remaining 97.5% (about 4.9% overall) a long walk,
        // otherwise (about 92.6%) graze again.
        var f = Math.random() < 0.025f
        if (f) {
            turn()
            return@Listener
        }
        f = Math.random() < 0.05f
        if (f) {
            go(false)
            return@Listener
        }
        graze()
    }


    private fun graze() {
        val sub = HorseGrazeScript(horse)
        // The random seconds are truncated, so a draw of 4.7 gives a 4-second pause.
        sub.setLifeDelaySec(RandomUtils.nextFloat(2f, 5f).toLong())
        // With a 2.5% chance the pause is replaced by a long one of 20 to 30 seconds.
        var f = Math.random() < 0.025f
        if (f) {
            sub.setLifeDelaySec(RandomUtils.nextFloat(20f, 30f).toLong())
        }
        runSubScript(sub, onGrazeFinish)
    }

    private fun needTurn(): Boolean {
        // A turn is asked for only when the horse is past an edge and its direction is 1 at the
        // left edge or 2 at the right edge.
        if (!leftEdge.isNaN() && horse.worldX < leftEdge && horse.getDirection() == 1) {
            return true
        }
        if (!rightEdge.isNaN() && horse.worldX > rightEdge && horse.getDirection() == 2) {
            return true
        }
        return false
    }

    private fun turn() {
        val sub = HorseTurnScript(horse)
        runSubScript(sub, onTurnFinish)
    }

    private val onTurnFinish = Script.Listener {
        // After a turn there is an even chance of grazing or starting a long walk.
        var f = Math.random() < 0.5f
        if (f) {
            graze()
            return@Listener
        }
        go(false)
    }
}
