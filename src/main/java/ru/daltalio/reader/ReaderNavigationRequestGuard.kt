package ru.daltalio.reader

// Every new request or invalidation bumps the generation, so older requests stop being current.
internal class ReaderNavigationRequestGuard {
    private var generation = 0L
    fun invalidate() { generation += 1L }
    /**
     * The generation is bumped before the request is built, so the first request carries 1.
     */
    fun begin(position: ReadingPosition, readonly: Boolean, durable: ReadingPosition?): ReaderNavigationRequest {
        generation += 1L
        return ReaderNavigationRequest(generation, position, readonly, durable)
    }
    /**
     * A request stays current only while no later begin or invalidate has run and all three inputs
     * still equal its snapshot.
     */
    fun isCurrent(request: ReaderNavigationRequest, position: ReadingPosition, readonly: Boolean, durable: ReadingPosition?) =
        request.generation == generation &&
            request.position == position &&
            request.readonly == readonly &&
            request.durable == durable
}
