/*
 * Supplies every user-facing label and message of the SDK UI as a property getter or a formatting
 * function that picks between an English and a Russian literal. Nothing is cached: each read
 * checks the current default locale again, so a locale change at runtime shows up on the next
 * access. The functions insert caller-supplied values into both variants unchanged, and only the
 * surrounding words are translated.
 */
package io.telvetor.sdk.debugfeedback.internal

import java.util.Locale

/**
 * Centralized bilingual string resources for the SDK UI.
 * Uses Locale.getDefault() to pick lang=ru for Russian device locales; everything else
 * falls back to English.
 */
internal object Strings {
    /**
     * Only the language subtag is compared, so "ru_RU" and "ru_KZ" both match, while a Russian
     * region with another language, such as "en_RU", does not.
     */
    private val isRussian: Boolean
        get() = Locale.getDefault().language == "ru"

    /**
     * Both literals are already built by the caller before this chooses, so with the formatting
     * functions below, interpolation runs for both languages on every call.
     */
    private fun localized(en: String, ru: String): String = if (isRussian) ru else en

    // ── Arrow comment dialog ──
    val arrowComment: String get() = localized("Arrow comment", "Комментарий к стрелке")
    val addCommentHint: String get() = localized("Add a comment (optional)", "Добавьте комментарий (необязательно)")
    val add: String get() = localized("Add", "Добавить")
    val skip: String get() = localized("Skip", "Пропустить")

    // ── Text comment dialog ──
    val addText: String get() = localized("Add text", "Добавить текст")
    val enterText: String get() = localized("Enter text", "Введите текст")
    val cancel: String get() = localized("Cancel", "Отмена")

    // ── Screenshot editor ──
    val describeIssue: String get() = localized("Describe the issue...", "Опишите проблему...")

    // ── Builds ──
    val builds: String get() = localized("Builds", "Сборки")
    /**
     * The embedded newline means this text needs a view that can show more than one line.
     */
    val notInitialized: String get() = localized("Telvetor not initialized.\nMake sure install(TelvetorDebugFeedback) is called.", "Telvetor не инициализирован.\nУбедитесь, что вызван install(TelvetorDebugFeedback).")
    val connectingDesktop: String get() = localized("Connecting to Desktop…", "Подключение к десктопу…")
    val noBuilds: String get() = localized("No builds available.", "Нет доступных сборок.")
    val noBuildsHint: String get() = localized("Process a Debug Feedback task with AI first,\nthen builds will appear here.", "Сначала обработайте задачу Debug Feedback с помощью AI,\nзатем сборки появятся здесь.")
    /**
     * For fileName "app.apk" this yields "Downloading app.apk…" in English, and the name stays
     * untranslated in Russian.
     */
    fun downloadingFile(fileName: String): String = localized("Downloading $fileName…", "Скачивание $fileName…")
    val buildingApk: String get() = localized("Building APK...", "Сборка APK...")
    val buildApk: String get() = localized("Build APK", "Собрать APK")
    val changelog: String get() = localized("Changelog", "Список изменений")
    val downloadInstall: String get() = localized("Download & Install", "Скачать и установить")

    // ── Download ──
    val downloadingBuild: String get() = localized("Downloading build…", "Скачивание сборки…")
    val downloadFailed: String get() = localized("Download failed", "Ошибка скачивания")

    // ── Video editor ──
    val extractedFrames: String get() = localized("Extracted frames (tap to annotate)", "Извлечённые кадры (нажмите для аннотации)")
    val transcriptEditable: String get() = localized("Transcript (editable)", "Транскрипция (редактируемая)")
    val transcriptPlaceholder: String get() = localized("Voice transcription from the video", "Голосовая транскрипция из видео")
    val description: String get() = localized("Description", "Описание")
    val descriptionPlaceholder: String get() = localized("What is broken? What did you expect?", "Что сломалось? Что вы ожидали?")
    val send: String get() = localized("Send", "Отправить")

    // ── Video recorder ──
    val tapMarkHint: String get() = localized("Tap Mark while the video is playing to capture key moments.", "Нажимайте «Отметить» во время воспроизведения видео для захвата ключевых моментов.")
    val remove: String get() = localized("Remove", "Удалить")

    // ── FAB ──
    val pause: String get() = localized("Pause", "Пауза")
    val play: String get() = localized("Play", "Воспроизвести")
    val stop: String get() = localized("Stop", "Стоп")
    val mark: String get() = localized("Mark +", "Отметить +")
    val prepare: String get() = localized("Prepare →", "Подготовить →")

    // ── Recorder error messages ──
    val cameraPermissionRequired: String get() = localized("Camera permission is required to scan QR codes", "Для сканирования QR-кодов необходим доступ к камере")
    val cameraFailed: String get() = localized("Failed to start camera", "Не удалось запустить камеру")
    val micPermissionRequired: String get() = localized("Mic permission required", "Требуется разрешение на микрофон")
    val screenRecordingDenied: String get() = localized("Screen recording denied", "Запись экрана отклонена")
    /**
     * The message is passed through as given, so its language depends on the caller, not on the
     * current locale.
     */
    fun recordingFailed(message: String): String = localized("Recording failed: $message", "Ошибка записи: $message")
    val recordingFileNotFound: String get() = localized("Recording file not found", "Файл записи не найден")
    val noActiveRecording: String get() = localized("No active recording", "Нет активной записи")
    /**
     * The "30 seconds" is display text only, because no timeout is enforced here.
     */
    val processingVideo: String get() = localized("Processing video... this can take up to 30 seconds", "Обработка видео... это может занять до 30 секунд")
    val videoFileNotFound: String get() = localized("Video file not found", "Видеофайл не найден")
    val desktopDraftUnavailable: String get() = localized("Desktop draft not available, sending directly", "Черновик десктопа недоступен, отправка напрямую")
    /**
     * The result string is inserted unchanged after the translated prefix in both variants.
     */
    fun videoFeedbackSent(result: String): String = localized("Video feedback sent: $result", "Видеоотзыв отправлен: $result")

    // ── Recorder status ──
    val sendingFeedback: String get() = localized("Sending feedback...", "Отправка отзыва...")
    val notConnected: String get() = localized("Telvetor not connected", "Telvetor не подключён")
    val sendingVideo: String get() = localized("Sending video...", "Отправка видео...")
    val requestingPermissions: String get() = localized("Requesting permissions...", "Запрос разрешений...")
    /**
     * The square glyph is part of both literals rather than being added by the UI.
     */
    val recording: String get() = localized("⬛ Recording...", "⬛ Запись...")
    /**
     * With current 2 and max 5 this gives "Mark key moments (2/5)". No range check is done, so
     * current above max is shown as passed.
     */
    fun markMoments(current: Int, max: Int): String = localized("Mark key moments ($current/$max)", "Отметьте ключевые моменты ($current/$max)")

    // ── Menu quick actions ──
    val menuStop: String get() = localized("Stop", "Стоп")
    val menuRecord: String get() = localized("Record", "Запись")
    val menuScreenshot: String get() = localized("Screenshot", "Скриншот")
    /**
     * This matches builds, and the two are kept apart for the same reason as menuStop and stop.
     */
    val menuBuilds: String get() = localized("Builds", "Сборки")
    val menuIssues: String get() = localized("Issues", "Задачи")
    val menuScanQr: String get() = localized("Scan QR", "Сканировать QR")
    val menuConnect: String get() = localized("Connect", "Подключить")
    val menuDisconnect: String get() = localized("Disconnect", "Отключить")
    val menuAskAi: String get() = localized("Ask AI", "Спросить AI")
    val menuClose: String get() = localized("Close", "Закрыть")

    // ── Room code dialog ──
    val roomCodeTitle: String get() = localized("Connect to Desktop", "Подключение к десктопу")
    /**
     * The six-digit length appears only in the hint text, and nothing here checks the entered
     * code.
     */
    val roomCodeHint: String get() = localized("Enter 6-digit code", "Введите 6-значный код")
    /**
     * This duplicates menuConnect, but it is used as the dialog's button label.
     */
    val roomCodeConnect: String get() = localized("Connect", "Подключить")
    val connected: String get() = localized("Connected", "Подключено")
    val connecting: String get() = localized("Connecting...", "Подключение...")

    // ── Issues screen ──
    val issuesTitle: String get() = localized("Issues", "Задачи")
    val issuesEmpty: String get() = localized("No issues yet", "Пока нет задач")
    val issuesEmptyHint: String get() = localized("Tap the floating button in your app to create your first report.", "Тапните плавающую кнопку в приложении, чтобы создать первый отчёт.")
    val issuesSendToDesktop: String get() = localized("Send to Desktop", "Отправить на десктоп")
    val issuesSendAll: String get() = localized("Send All", "Отправить все")
    val issuesDelete: String get() = localized("Delete", "Удалить")
    val issuesSent: String get() = localized("Sent", "Отправлено")
    val issuesNotSent: String get() = localized("Not sent", "Не отправлено")
    /**
     * This is a status label shown next to the sent and not-sent states of an issue.
     */
    val issuesOnDevice: String get() = localized("On device", "На устройстве")

    // ── Task detail ──
    val title: String get() = localized("Task", "Задача")
    val install: String get() = localized("Install", "Установить")
}
