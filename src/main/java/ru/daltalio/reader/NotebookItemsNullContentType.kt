package ru.daltalio.reader

// Default content type for notebook list items: none.
public object NotebookItemsNullContentType : Function1<NotebookEntry, Void?> {
    /**
     * Returning null for every entry puts all items in one content type.
     */
    override fun invoke(item: NotebookEntry): Void? {
        return null
    }
}
