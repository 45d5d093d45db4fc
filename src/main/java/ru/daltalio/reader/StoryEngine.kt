/*
 * Turns a StoryWorld into readable segments and resolves the reader's choices. segment chains
 * "continue" scenes from a start scene into one StorySegment. choose checks an action id against a
 * choice segment and returns the target scene id, falling back to list order.
 */
package ru.daltalio.reader

object StoryEngine {
    /**
     * The start scene falls back from preferred, to world.start, to the first scene. first()
     * throws if the world has no scenes.
     */
    fun segment(world: StoryWorld, preferred: String?): StorySegment {
        val start = world.scenes.firstOrNull { it.id == preferred }
            ?: world.scenes.firstOrNull { it.id == world.start }
            ?: world.scenes.first()
        val scenes = mutableListOf(start)
        val visited = mutableSetOf(start.id)
        var size = start.text.length

        // Chain "continue" scenes into one segment until a cycle, a missing scene or the text size limit
        while (mode(scenes.last()) == "continue") {
            val next = next(world, scenes.last()) ?: break
            if (!visited.add(next)) break
            val scene = world.scenes.firstOrNull { it.id == next } ?: break
            // For example, 11,000 characters so far plus a 1,500-character scene exceeds 12,000,
            // so the chain stops before that scene.
            if (size + scene.text.length > 12_000) break
            size += scene.text.length
            scenes += scene
        }

        // next is set only when the chain stopped on a continue scene. Choice and terminal
        // segments carry none.
        val resultMode = mode(scenes.last())
        return StorySegment(
            scenes = scenes,
            mode = resultMode,
            next = if (resultMode == "continue") next(world, scenes.last()) else null,
        )
    }

    fun choose(world: StoryWorld, segment: StorySegment, actionId: String): String {
        require(segment.mode == "choice") { "Scene is not a choice" }
        val action = segment.actions.firstOrNull { it.id == actionId }
            ?: error("Invalid story choice")
        val next = action.next
            ?: world.scenes.getOrNull(world.scenes.indexOf(segment.scenes.last()) + 1)?.id
            ?: error("Missing story transition")
        require(world.scenes.any { it.id == next }) { "Missing scene: $next" }
        return next
    }

    /**
     * One action counts as continue unless its type is "choice". Two or more actions make a
     * choice, and no actions means terminal.
     */
    private fun mode(scene: StoryScene): String = when {
        scene.terminal -> "terminal"
        scene.actions.size > 1 -> "choice"
        scene.actions.size == 1 && scene.actions.first().type == "choice" -> "choice"
        scene.actions.size == 1 -> "continue"
        else -> "terminal"
    }

    /**
     * The first non-null action target wins. Otherwise this returns the following scene by list
     * index, or null after the last scene.
     */
    private fun next(world: StoryWorld, scene: StoryScene): String? =
        scene.actions.firstNotNullOfOrNull { it.next }
            ?: world.scenes.getOrNull(world.scenes.indexOf(scene) + 1)?.id
}
