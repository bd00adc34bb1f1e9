/*
 * Builds a self-contained HTML page that hosts a rich-text editor, either for a note or, when no
 * note is given, for a mail body, plus the small scripts the host runs against that page. The page
 * inlines its assets and sends edits back through `NotesBridge`. A note payload from `changed`
 * goes through `notesEditorChange`, which checks the id and parent before returning the decoded
 * elements. An image request reaches `notesImageToInsert`, and the resulting data URL goes back in
 * through `notesImageInsertScript`. `notesEditorLoad` swaps in another note, and
 * `notesEditorSnapshotScript` flushes and reads the last encoded note edit.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NoteElement
import de.teltedex.caldavmail.domain.NotesCodec
import de.teltedex.caldavmail.domain.clipboardNoteImage
import de.teltedex.caldavmail.domain.defaultCalendarAttachmentPicker
import de.teltedex.caldavmail.domain.validateNoteImage

import kotlinx.serialization.json.JsonPrimitive

/**
 * Flushes pending edits and then returns the payload that the note `onChange` callback in
 * `notesEditorHtml` stored, or null. Only those note options set `morgaPendingNoteChange`; mail
 * mode writes `morgaPendingMailChange` instead.
 */
internal const val notesEditorSnapshotScript =
    "(() => { window.morgaRich?.flushChanges(); return window.morgaPendingNoteChange ?? null; })()"

// Moves the caret with the Selection API when arrow keys are pressed in the mail editor,
// and scrolls the editor so the new caret position stays visible.
internal val androidMailCaretScript = """(() => {
    const body = document.querySelector('#editor .ql-editor');
    const directions = {ArrowLeft:'left', ArrowRight:'right', ArrowUp:'backward', ArrowDown:'forward'};
    body.addEventListener('keydown', event => {
        if (!Object.hasOwn(directions, event.key) || !body.isContentEditable ||
            event.defaultPrevented || event.isComposing || event.altKey || event.metaKey) return;
        const selection = window.getSelection();
        if (!selection?.modify || !body.contains(selection.anchorNode) ||
            !body.contains(selection.focusNode)) return;

        event.preventDefault();
        const vertical = event.key === 'ArrowUp' || event.key === 'ArrowDown';
        const unit = vertical ? (event.ctrlKey ? 'paragraph' : 'line') : (event.ctrlKey ? 'word' : 'character');
        selection.modify(event.shiftKey ? 'extend' : 'move', directions[event.key], unit);

        // Selection.modify does not reveal the new caret like a native key press.
        const caret = document.createRange();
        caret.setStart(selection.focusNode, selection.focusOffset);
        const line = caret.getClientRects()[0] ?? selection.focusNode.parentElement?.getBoundingClientRect();
        if (!line) return;
        const viewport = body.getBoundingClientRect();
        if (line.bottom > viewport.bottom) body.scrollTop += line.bottom - viewport.bottom;
        else if (line.top < viewport.top) body.scrollTop -= viewport.top - line.top;
    }, true);
})();"""

/**
 * These are the four asset keys `notesEditorHtml` reads with `getValue`, so a map missing any of
 * them throws `NoSuchElementException` while the page is built.
 */
internal val notesEditorAssetNames = listOf("quill.js", "quill.snow.css", "collections.js", "notes-rich.js")

internal fun isSafeNotesLink(url: String): Boolean = url.startsWith("https://", true) ||
    url.startsWith("http://", true)

/**
 * Builds the note object the same way as the `note` option in `notesEditorHtml`, so a reload
 * yields the same shape as the first page. The optional chaining makes both calls no-ops until
 * `window.morgaRich` exists. `$enabled` renders as the literal `true` or `false`.
 */
internal fun notesEditorLoad(note: NoteDocument, enabled: Boolean): String =
    "window.morgaRich?.load(MorgaCollections.note('notes.page',${jsString(note.id)},${jsString(NotesCodec.encode(note))}));" +
        "window.morgaRich?.setEnabled($enabled);"

internal fun jsString(value: String): String = JsonPrimitive(value).toString()
    .replace("<", "\\u003c").replace(">", "\\u003e").replace("&", "\\u0026")

internal fun notesEditorHtml(
    note: NoteDocument?,
    language: String,
    assets: Map<String, String>,
    startReadOnly: Boolean = false,
    bottomToolbar: Boolean = false,
    reader: Boolean = false,
    indents: NotesIndents = NotesIndents(),
    mailPlaceholder: String = "",
    androidMailCaretKeys: Boolean = false,
    fitToContainer: Boolean = false,
): String {
    // A null note selects mail mode: the mail options, the toolbar wrapping, the optional caret
    // script, and no indent CSS.
    val mail = note == null
    // The flex `order` values put the content first, then the status, then the format row at the
    // bottom. The height comes from the CSS variable that `viewportScript` sets, with `100vh` as
    // the fallback.
    val mobileStyle = if (!bottomToolbar) "" else """
        html,body,#editor{height:var(--morga-editor-viewport-height,100vh)}
        html,body{overflow:hidden}
        #editor{border-radius:0}
        #editor .ql-container{order:0}
        #editor .ql-editor{overscroll-behavior:contain;scroll-padding-bottom:8px}
        #editor .morga-rich-status{order:1}
        #editor .notes-format-row{order:2}
        #editor .morga-rich-toolbar{position:static;flex-wrap:nowrap;overflow-x:auto}
        #editor .morga-rich-toolbar>*{flex-shrink:0}
    """
    // Makes the editor fill its container instead of the viewport.
    val containerStyle = if (!fitToContainer) "" else """
        html,body,#editor{height:100%;width:100%;overflow:hidden}
        #editor{box-sizing:border-box}
        #editor .ql-container{height:auto}
    """
    // Runs only for a bottom toolbar that is not fitted to its container, since container sizing
    // uses 100%. The visual viewport height counts only at scale 1, so pinch zoom does not shrink
    // the editor. It is also ignored in reader mode. For example, a layout of 800 with 500 visible
    // gives `500px`. The variable is written only when it changes, and sizing runs now and again
    // on the next frame.
    val viewportScript = if (!bottomToolbar || fitToContainer) "" else """
        const viewport=window.visualViewport;
        const resizeEditor=()=>{
            const root=document.documentElement;
            const layoutHeight=root.clientHeight || window.innerHeight;
            const visibleHeight=viewport?.scale===1 ? Math.floor(viewport.height) : 0;
            const height=!$reader && visibleHeight>0 ? Math.min(layoutHeight,visibleHeight) : layoutHeight;
            if(height<=0)return;
            const target=height+'px';
            if(root.style.getPropertyValue('--morga-editor-viewport-height')!==target)
                root.style.setProperty('--morga-editor-viewport-height',target);
        };
        viewport?.addEventListener('resize',resizeEditor);
        window.addEventListener('resize',resizeEditor);
        resizeEditor();
        requestAnimationFrame(resizeEditor);
    """
    // Reader mode hides the toolbar and status line; the pointer cursor signals that a tap starts
    // editing.
    val readerStyle = if (!reader) "" else """
        #editor .ql-editor{cursor:pointer}
        #editor .morga-rich-toolbar,#editor .morga-rich-status{display:none}
    """
    // Mail mode only wraps the toolbar in a format row. Reader mode listens in the capture phase.
    // Links open through the bridge only for http or https. Any other tap calls `edit` when the
    // selection is collapsed or missing, since `!== false` also covers null, so dragging to select
    // text does not switch modes. The note branch adds a timestamp button whose `pointerdown` is
    // cancelled, so the editor keeps its caret for the insert.
    val interactionScript = if (mail) """
        const toolbar=document.querySelector('#editor .morga-rich-toolbar');
        const actions=document.createElement('div');
        actions.className='notes-format-row';
        toolbar.before(actions);
        actions.append(toolbar);
    """ else if (reader) """
        document.getElementById('editor').addEventListener('click',function(event){
          const link=event.target.closest('a[href]');
          if(link){
            event.preventDefault();
            if(link.protocol==='https:'||link.protocol==='http:')NotesBridge.openLink(link.href);
            return;
          }
          if(window.getSelection()?.isCollapsed!==false)NotesBridge.edit();
        },true);
    """ else """
        const toolbar=document.querySelector('#editor .morga-rich-toolbar');
        const actions=document.createElement('div');
        actions.className='notes-format-row';
        toolbar.before(actions);
        const stamp=document.createElement('button');
        stamp.type='button';stamp.className='notes-timestamp';stamp.disabled=$startReadOnly;
        stamp.title=${jsString(if (language == "de") "Datum und Uhrzeit einfügen" else "Insert date and time")};
        stamp.setAttribute('aria-label',stamp.title);
        stamp.innerHTML='<svg aria-hidden="true" width="18" height="18" viewBox="0 0 24 24" fill="none" stroke="currentColor" stroke-width="1.7"><rect x="4" y="5" width="16" height="15" rx="2"/><path d="M4 10h16 M8 3v4 M16 3v4 M10.5 14l1.5-1v5"/></svg>';
        stamp.addEventListener('pointerdown',event=>event.preventDefault());
        stamp.addEventListener('click',()=>window.morgaRich.insertTimestamp());
        actions.append(stamp,toolbar);
    """
    // Mail starts read-only and keeps the last text and HTML in `morgaPendingMailChange`. A note
    // is read-only when `startReadOnly` or `reader` is set. Its `onChange` stores the encoded
    // payload for the snapshot script and sends the note id with it, which `notesEditorChange`
    // checks. The image index is sent as a string.
    val editorOptions = if (note == null) """
        placeholder:${jsString(mailPlaceholder)},readOnly:true,
        onMailChange:function(text,html){window.morgaPendingMailChange={text,html};NotesBridge.changed(text,html);}
    """ else """
        note:MorgaCollections.note('notes.page',${jsString(note.id)},${jsString(NotesCodec.encode(note))}),
        imagesEnabled:true,readOnly:${startReadOnly || reader},readerLinks:$reader,
        onChange:function(note){const payload=MorgaCollections.encodeNote(note);window.morgaPendingNoteChange=payload;NotesBridge.changed(note.id,payload);},onImageRequest:function(source,index){NotesBridge.requestImage(source,String(index));}
    """

    // Inline scripts must not close the surrounding <script> element early.
    fun script(name: String): String =
        assets.getValue(name).replace("</script", "<\\/script", ignoreCase = true)

    // The content policy allows only inline scripts and styles and `data:` images, with no network
    // access. So every asset is inlined, and images must be data URLs like those
    // `notesImageToInsert` builds. Quill, collections and notes-rich load in that order before
    // `create` is called.
    return """<!doctype html><html lang="$language"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
        <meta http-equiv="Content-Security-Policy" content="default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; img-src data:; connect-src 'none'; frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'">
        <style>${assets.getValue("quill.snow.css")}</style><style>html,body{margin:0;background:#fff}#editor{height:100vh;min-height:0;display:flex;flex-direction:column}#editor .ql-container{flex:1 1 0;min-height:0;overflow:hidden}#editor .ql-editor{min-height:0;height:100%;overflow-y:auto}button,select{touch-action:manipulation}.notes-format-row{display:flex;flex-shrink:0;align-items:center;background:#edf2f7}.notes-format-row .morga-rich-toolbar{flex:1;min-width:0}.notes-timestamp{display:grid;place-items:center;flex:none;width:36px;height:32px;margin:0 4px;border:1px solid #bacbd9;border-radius:5px;background:#fff;color:#102f4c}.notes-timestamp:disabled{opacity:.5}$mobileStyle$readerStyle</style>
        <style>$containerStyle${if (note == null) "" else indents.editorCss()}</style>
        <script>${script("quill.js")}</script><script>${script("collections.js")}</script><script>${script("notes-rich.js")}</script></head>
        <body><div id="editor"></div><script>
        window.morgaRich=MorgaRichEditor.create(document.getElementById('editor'),{language:${jsString(language)},$editorOptions});
        $interactionScript
        ${if (mail && androidMailCaretKeys) androidMailCaretScript else ""}
        $viewportScript
        </script></body></html>""".trimIndent()
}

/**
 * A payload from another note's editor fails `require` with `IllegalArgumentException`. So does a
 * decoded parent that differs from the expected one. Only the elements are returned, because the
 * id and parent were just checked to match.
 */
internal fun notesEditorChange(expected: NoteDocument, sourceId: String, payload: String): List<NoteElement> {
    require(sourceId == expected.id) { "Veralteter Notiz-Editor." }
    val parsed = NotesCodec.decode("notes.page", sourceId, payload)
    require(parsed.parent == expected.parent)
    return parsed.elements
}

/**
 * For `"clipboard"`, an empty clipboard throws `IllegalStateException` carrying the caller's
 * message. For `"file"`, a cancelled pick gives null. A chosen file's type is lowercased and
 * `image/jpg` becomes `image/jpeg`, and the data URL is validated before it is returned, with any
 * failure propagating. Any other source yields null.
 */
internal suspend fun notesImageToInsert(source: String, clipboardEmpty: String): String? = when (source) {
    "clipboard" -> clipboardNoteImage() ?: throw IllegalStateException(clipboardEmpty)
    "file" -> defaultCalendarAttachmentPicker().pick(mimeTypes = listOf("image/png", "image/jpeg", "image/gif", "image/webp"))?.let { file ->
        val mimeType = file.mimeType.lowercase().replace("image/jpg", "image/jpeg")
        "data:$mimeType;base64,${file.base64Data}".also { validateNoteImage(it) }
    }
    else -> null
}

/**
 * The index is parsed leniently: `"3"` gives 3, `"-2"` is clamped to 0, and a non-number such as
 * `"x"` emits `undefined`.
 */
internal fun notesImageInsertScript(image: String, index: String): String =
    "window.morgaRich?.insertImage(${jsString(image)},${index.toIntOrNull()?.coerceAtLeast(0) ?: "undefined"});"
