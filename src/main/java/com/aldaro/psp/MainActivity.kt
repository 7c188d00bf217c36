/*
 * Connects a Flutter front end to several native emulator screens and to on-device game
 * bookkeeping. Dart calls arrive on one method channel, and handleMethodCall dispatches them by
 * name. Most branches only build an Intent and start another activity. playGame and deleteGame
 * instead move to the IO dispatcher, open the "retrograde" Room database for that one call, and
 * switch back to the main thread to answer. Deleting a Java ME game also searches several
 * candidate emulator folders, matching on the name and vendor read from a .jar manifest, a .jad
 * file or a .kjx header. The native ad factory is registered when the engine is configured and
 * unregistered under the same id when the engine is cleaned up.
 */
package com.aldaro.psp

import ads.AppNativeAdFactory
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Environment
import androidx.lifecycle.lifecycleScope
import cheats.Cheat
import cheats.CheatOption
import com.pelreno.lemuroid.lib.library.SystemIds
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import java.io.DataInputStream
import java.io.File
import java.util.Locale
import java.util.jar.JarFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.tordevex.pcsx2.ps2.PS2Activity
import ru.playsoftware.j2meloader.appsdb.AppDatabase
import ru.playsoftware.j2meloader.config.Config
import ru.playsoftware.j2meloader.util.FileUtils
import ru.woesss.j2me.jar.Descriptor

class MainActivity : FlutterActivity() {
    /**
     * Channel name shared with the Dart side; both ends must use exactly this string, or calls
     * never reach handleMethodCall.
     */
    private val navigationChannel = "com.aldaro.retro/navigation"

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        super.cleanUpFlutterEngine(flutterEngine)
        // This id must equal the one passed to registerNativeAdFactory in configureFlutterEngine,
        // or that registration is left behind when the engine is torn down.
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "adFactoryExample")
    }

    /**
     * FlutterActivity calls this once the engine is ready, so the ad factory and the channel
     * handler are both tied to this engine's lifetime.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // 注册 NativeAdFactory，使 Android 端可以渲染 Google 原生广告
        GoogleMobileAdsPlugin.registerNativeAdFactory(
            flutterEngine,
            "adFactoryExample",
            AppNativeAdFactory(context)
        )
        
        // 设置 Method Channel 用于导航
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, navigationChannel).setMethodCallHandler { call, result ->
            handleMethodCall(call, result)
        }
    }

    /**
     * Each branch answers its call once, through success, error or notImplemented; playGame and
     * deleteGame answer later, from their coroutines. Branches that start an activity answer true
     * as soon as startActivity returns. Any exception thrown while building or starting the Intent
     * is reported as ACTIVITY_NOT_FOUND, whatever its actual cause. An unknown method name gets
     * notImplemented, so the Dart future fails instead of waiting forever.
     */
    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "openLemuroidMainActivity" -> {
                val route = call.argument<String>("route")
                try {
                    val intent = Intent(this, com.pelreno.lemuroid.app.mobile.feature.main.MainActivity::class.java)
                    // The route is optional; when it is null, no extra is added at all.
                    if (route != null) {
                        intent.putExtra("route", route)
                    }
                    startActivity(intent)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("ACTIVITY_NOT_FOUND", "无法启动 MainActivity: ${e.message}", null)
                }
            }
            "openPS2View" -> {
                try {
                    // All four values are passed through without checks, so a missing argument
                    // becomes a null String extra rather than an error.
                    val biosFolder = call.argument<String>("biosFolder")
                    val ps2BaseFolder = call.argument<String>("ps2BaseFolder")
                    val gameFile = call.argument<String>("gameFile")
                    val cheatsPath = call.argument<String>("cheatsPath")

                    println("cheatsPath: $cheatsPath")
                    
                    // 打开 PS2Activity 并传递参数
                    val intent = Intent(this, PS2Activity::class.java)
                    intent.putExtra("biosFolder", biosFolder)
                    intent.putExtra("ps2BaseFolder", ps2BaseFolder)
                    intent.putExtra("gameFile", gameFile)
                    intent.putExtra("cheatsPath", cheatsPath)
                    startActivity(intent)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("ACTIVITY_NOT_FOUND", "无法启动 PS2Activity: ${e.message}", null)
                }
            }
            "openPSX2MainActivity" -> {
                try {
                    // 打开原始的 PSX2 MainActivity
                    val intent = Intent(this, kr.co.tordevex.pcsx2.MainActivity::class.java)
                    // With CLEAR_TOP, if this activity is already in the task, the activities
                    // above it are finished instead of another instance being stacked on top of
                    // them.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("ACTIVITY_NOT_FOUND", "无法启动 PSX2 MainActivity: ${e.message}", null)
                }
            }
            "openJ2me" -> {
                try {
                    val gamePath = call.argument<String>("gamePath")
                    // A null or blank path opens the loader's own screen with no data. Any other
                    // path is handed over as an ACTION_VIEW intent carrying the game's URI.
                    val intent = if (gamePath.isNullOrBlank()) {
                        Intent(this, ru.playsoftware.j2meloader.MainActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        }
                    } else {
                        val gameUri = if (gamePath.startsWith("content://") || gamePath.startsWith("file://")) {
                            android.net.Uri.parse(gamePath)
                        } else {
                            android.net.Uri.fromFile(File(gamePath))
                        }
                        val mimeType = when (gamePath.substringAfterLast('.', "").lowercase()) {
                            "jar" -> "application/java-archive"
                            "jad" -> "text/vnd.sun.j2me.app-descriptor"
                            else -> "*/*"
                        }
                        Intent(Intent.ACTION_VIEW).apply {
                            setClass(this@MainActivity, ru.playsoftware.j2meloader.MainActivity::class.java)
                            setDataAndType(gameUri, mimeType)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                    }
                    startActivity(intent)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("ACTIVITY_NOT_FOUND", "无法启动 J2ME MainActivity: ${e.message}", null)
                }
            }
            "playGame" -> {
                val filePath = call.argument<String>("filePath")
                val systemId = call.argument<String>("systemId")
                // Cheats arrive as a list of loosely typed maps. They are only converted in
                // playGame, and only when cheatsPath is null or empty.
                val cheats = call.argument<List<Map<String, Any?>>>("cheats")
                val cheatsPath = call.argument<String>("cheatsPath")
                val coreLibrary = call.argument<String>("coreLibrary")
                val systemDirectory = call.argument<String>("systemDirectory")
                val savesDirectory = call.argument<String>("savesDirectory")
                val statesDirectory = call.argument<String>("statesDirectory")
                
                // filePath is the only required argument; every other value may be null and is
                // handled in playGame.
                if (filePath != null) {
                    playGame(filePath, systemId, cheats, cheatsPath, coreLibrary, systemDirectory, savesDirectory, statesDirectory, result)
                } else {
                    result.error("INVALID_ARGUMENT", "filePath is null", null)
                }
            }
            "deleteGame" -> {
                val filePath = call.argument<String>("filePath")
                val systemId = call.argument<String>("systemId")
                if (filePath != null) {
                    deleteGame(filePath, systemId, result)
                } else {
                    result.error("INVALID_ARGUMENT", "filePath is null", null)
                }
            }
            "setLocale" -> {
                val languageCode = call.argument<String>("languageCode")
                if (languageCode != null) {
                    // setAppLocale does not throw on unknown codes, so this branch answers true
                    // for any non-null string.
                    setAppLocale(languageCode)
                    result.success(true)
                } else {
                    result.error("INVALID_ARGUMENT", "languageCode is null", null)
                }
            }
            "startDownloadService" -> {
                try {
                    // Start and stop go through static helpers on DownloadForegroundService; any
                    // exception they throw is reported as SERVICE_ERROR.
                    DownloadForegroundService.start(this)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("SERVICE_ERROR", "启动下载服务失败: ${e.message}", null)
                }
            }
            "stopDownloadService" -> {
                try {
                    DownloadForegroundService.stop(this)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("SERVICE_ERROR", "停止下载服务失败: ${e.message}", null)
                }
            }
            else -> {
                result.notImplemented()
            }
        }
    }
    
    /**
     * Runs on the IO dispatcher and answers on the main thread. The result is true when either a
     * library row keyed by the file's URI was removed or, for Java ME files, some emulator root
     * was cleaned up. It is false when nothing matched. Any exception, including one from reading
     * a Java ME descriptor, is reported as DELETE_ERROR.
     */
    private fun deleteGame(filePath: String, systemId: String?, result: MethodChannel.Result) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 1. 先从数据库中删除记录
                val database = androidx.room.Room.databaseBuilder(
                    applicationContext,
                    com.pelreno.lemuroid.lib.library.db.RetrogradeDatabase::class.java,
                    "retrograde"
                ).build()
                
                // 通过文件路径查找游戏
                val gameUri = android.net.Uri.fromFile(File(filePath)).toString()
                var removedRecord = false
                
                try {
                    val game = database.gameDao().findByFileUri(gameUri)
                    
                    if (game != null) {
                        database.gameDao().delete(listOf(game))
                        removedRecord = true
                    }
                } finally {
                    // Closes this per-call database instance even when the query or the delete
                    // throws; the exception still reaches the outer catch.
                    database.close()
                }

                // A systemId of "java", or a .jar, .jad or .kjx extension, sends the file to Java
                // ME cleanup even when no library row was found.
                val removedJ2meApp = if (systemId == "java" || isJavaFile(filePath)) {
                    deleteJ2meApp(filePath)
                } else {
                    false
                }
                
                // 2. 回到主线程返回结果
                withContext(Dispatchers.Main) {
                    result.success(removedRecord || removedJ2meApp)
                }
                
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    result.error("DELETE_ERROR", "Failed to delete game: ${e.message}", null)
                }
            }
        }
    }

    private fun deleteAppDirectories(rootDir: File, appDirName: String) {
        // Each app has a folder of the same name under converted, data and configs inside the
        // given root. All three are removed.
        File(File(rootDir, "converted"), appDirName).also(FileUtils::deleteDirectory)
        File(File(rootDir, "data"), appDirName).also(FileUtils::deleteDirectory)
        File(File(rootDir, "configs"), appDirName).also(FileUtils::deleteDirectory)
    }

    /**
     * Returns false at once if the file is gone or no descriptor can be read, because the
     * descriptor's name and vendor are the only keys for matching. For each existing emulator
     * root, it first tries that root's app database. Only when no row is found there does it fall
     * back to scanning the converted folders. A root where neither step matches is skipped and
     * does not count.
     */
    private fun deleteJ2meApp(filePath: String): Boolean {
        val sourceFile = File(filePath)
        if (!sourceFile.exists()) return false

        val descriptor = loadDescriptor(sourceFile) ?: return false

        var deletedAny = false
        for (emulatorDir in getEmulatorDirs()) {
            val deletedFromDb = deleteFromDatabase(emulatorDir, descriptor)
            if (!deletedFromDb) {
                val appDir = findMatchingAppDir(emulatorDir, descriptor) ?: continue
                deleteAppDirectories(emulatorDir, appDir)

            }
            // Reached only when this root had either a database row or a matching converted folder
            // removed.
            deletedAny = true
        }
        return deletedAny
    }

    companion object {
    /**
     * Maps the last extension, ignoring case, to a system id, e.g. "Zelda.GBC" gives "gbc" and
     * "Sonic.bin" gives "md". A name without a dot yields "" and so returns null, as do unlisted
     * extensions and wrappers such as "rom.nes.zip".
     */
    internal fun detectSystemId(fileName: String): String? {
        val extension = fileName.substringAfterLast('.', "").lowercase()
        return when (extension) {
            // 自动检测 System 的逻辑
            "gb" -> "gb"
            "md" -> "md"
            "gen", "bin" -> "md"
            "chd" -> "psx" 
            "cso" -> "psp"
            "cue" -> "psx"
            "gba" -> "gba"
            "gbc" -> "gbc"
            "iso" -> "psp"
            "pbp" -> "psp"
            "sfc", "smc" -> "snes"
            "n64", "z64" -> "n64"
            "nds" -> "nds"
            "nes" -> "nes"
            else -> null
            }
        }
    }

    private fun isJavaFile(filePath: String): Boolean {
        val extension = filePath.substringAfterLast('.', "").lowercase()
        // Only these three extensions are treated as Java ME games; loadDescriptor accepts the
        // same three.
        return extension == "jar" || extension == "jad" || extension == "kjx"
    }

    /**
     * Builds the candidate Java ME emulator roots in priority order: the "emulator_dir"
     * preference, the app's external files directory, the loader's Config directory, and finally
     * J2ME-Loader in shared storage. linkedSetOf keeps that order and drops duplicate paths. Only
     * paths that exist as directories are returned, so the list can be empty.
     */
    private fun getEmulatorDirs(): List<File> {
        val dirs = linkedSetOf<String>()

        applicationContext
            .getSharedPreferences("${applicationContext.packageName}_preferences", Context.MODE_PRIVATE)
            .getString("emulator_dir", null)
            ?.takeIf(String::isNotBlank)
            ?.let(dirs::add)

        applicationContext.getExternalFilesDir(null)?.absolutePath?.let(dirs::add)

        // Any exception from Config.getEmulatorDir is swallowed, and that source simply adds no
        // candidate.
        runCatching {
            Config.getEmulatorDir()
        }.getOrNull()
            ?.takeIf(String::isNotBlank)
            ?.let(dirs::add)

        dirs.add(File(Environment.getExternalStorageDirectory(), "J2ME-Loader").absolutePath)

        return dirs
            .map(::File)
            .filter { it.exists() && it.isDirectory }
    }

    /**
     * Opens the app database stored inside this root, using its absolute path. It looks up the row
     * by the descriptor's name and vendor, removes the folders named by appItem.path, then deletes
     * the row. It returns false when there is no database file or no matching row, so the caller
     * falls back to scanning folders. The database is closed in every case.
     */
    private fun deleteFromDatabase(rootDir: File, descriptor: Descriptor): Boolean {
        val dbFile = File(rootDir, "J2ME-apps.db")
        if (!dbFile.isFile) return false

        val db = androidx.room.Room.databaseBuilder(
            applicationContext,
            AppDatabase::class.java,
            dbFile.absolutePath,
        ).build()
        try {
            val appItem = db.appItemDao().get(descriptor.name, descriptor.vendor) ?: return false
            // Folders are removed before the row, so if folder deletion throws, the row stays in
            // the database.
            deleteAppDirectories(rootDir, appItem.path)
            db.appItemDao().delete(appItem)
            return true
        } finally {
            db.close()
        }
    }

    /**
     * Looks in each subfolder of converted for a conf file and parses it as a descriptor. Returns
     * the folder name of the first one whose name and vendor match, ignoring case. Folders without
     * the file, or whose file fails to parse, are skipped. Returns null when converted is missing
     * or cannot be listed.
     */
    private fun findMatchingAppDir(rootDir: File, descriptor: Descriptor): String? {
        val convertedDir = File(rootDir, "converted")
        val appDirs = convertedDir.listFiles() ?: return null
        // Resolves to "converted.dex.conf", a path relative to each app folder.
        val confPath = "/converted.dex.conf".removePrefix("/")

        for (appDir in appDirs) {
            if (!appDir.isDirectory) continue
            val confFile = File(appDir, confPath)
            if (!confFile.isFile) continue

            runCatching {
                Descriptor(confFile, false)
            }.onSuccess { candidate ->
                if (candidate.name.equals(descriptor.name, ignoreCase = true) &&
                    candidate.vendor.equals(descriptor.vendor, ignoreCase = true)
                ) {
                    // onSuccess is inline, so this return leaves findMatchingAppDir itself, not
                    // just the lambda.
                    return appDir.name
                }
            }
        }

        return null
    }

    /**
     * Chooses a reader by extension. Exceptions from the readers are not caught here, so they
     * reach deleteGame's catch.
     */
    private fun loadDescriptor(sourceFile: File): Descriptor? = when (sourceFile.extension.lowercase()) {
        "jar" -> readJarDescriptor(sourceFile)
        "jad" -> Descriptor(sourceFile, true)
        "kjx" -> readKjxDescriptor(sourceFile)
        else -> null
    }

    /**
     * A jar without META-INF/MANIFEST.MF gives null. The use blocks close both the jar and the
     * reader, including on the early returns.
     */
    private fun readJarDescriptor(sourceFile: File): Descriptor? {
        JarFile(sourceFile).use { jarFile ->
            val entry = jarFile.getJarEntry("META-INF/MANIFEST.MF") ?: return null
            jarFile.getInputStream(entry).bufferedReader().use { reader ->
                return Descriptor(reader.readText(), false)
            }
        }
    }

    /**
     * Reads the header in this order: three bytes that must equal "KJX", one skipped byte, a block
     * skipped by its one-byte length, a two-byte big-endian manifest length, another block skipped
     * by its one-byte length, then the manifest itself. For example, the length bytes 0x01 0x2C
     * mean 300 manifest bytes. A truncated file makes readFully throw EOFException.
     */
    private fun readKjxDescriptor(sourceFile: File): Descriptor? {
        DataInputStream(sourceFile.inputStream().buffered()).use { input ->
            val magic = ByteArray(3)
            input.readFully(magic)
            if (!magic.contentEquals("KJX".toByteArray())) return null

            input.readByte()
            input.skipBytes(input.readUnsignedByte())
            val manifestLength = input.readUnsignedShort()
            input.skipBytes(input.readUnsignedByte())

            val manifest = ByteArray(manifestLength)
            input.readFully(manifest)
            // The String constructor without a charset decodes with the platform default charset.
            return Descriptor(String(manifest), true)
        }
    }

    /**
     * Looks up the game by file URI, imports it if absent, then launches it. An import happens
     * only when the file exists and a system id is known, either passed in or detected from the
     * extension. Answers are: INVALID_SYSTEM_ID when the import block throws, GAME_NOT_FOUND when
     * no row exists or could be created, ERROR for any other exception, and true once
     * startActivity returns.
     */
    private fun playGame(
        filePath: String,
        systemId: String?,
        cheats: List<Map<String, Any?>>?,
        cheatsPath: String?,
        coreLibrary: String?,
        systemDirectory: String?,
        savesDirectory: String?,
        statesDirectory: String?,
        result: MethodChannel.Result
    ) {
        lifecycleScope.launch(Dispatchers.IO) {
            // 1. 在后台线程操作数据库
            val database = androidx.room.Room.databaseBuilder(
                applicationContext,
                com.pelreno.lemuroid.lib.library.db.RetrogradeDatabase::class.java,
                "retrograde"
            ).build()
            // The database opened above is closed on each exit path: after an invalid id, after
            // the launch step, and in the catch.
            try {
                var finalGame: com.pelreno.lemuroid.lib.library.db.entity.Game? = null
                var invalidSystemId: String? = null
                
                // 2. 通过文件路径查找游戏
                val gameUri = android.net.Uri.fromFile(File(filePath)).toString()
                println("Looking for game with URI: $gameUri")
                
                var game = database.gameDao().findByFileUri(gameUri)
                
                // 3. 如果游戏不存在，则添加到数据库
                if (game == null) {
                    val file = File(filePath)
                    if (file.exists()) {
                        // An explicit systemId takes precedence; extension detection runs only
                        // when the argument is null.
                        val detectedSystemId = systemId ?: detectSystemId(file.name)
                        println("Auto-detected systemId: $detectedSystemId")
                        
                        if (detectedSystemId != null) {
                            try {
                                // 校验 systemId 是否受支持，不支持时抛出异常
                                SystemIds.requireSupported(detectedSystemId)
                                
                                val fileName = file.name
                                println("fileName")
                                println(fileName)
                                val title = file.nameWithoutExtension
                                val newGame = com.pelreno.lemuroid.lib.library.db.entity.Game(
                                    fileName = fileName,
                                    fileUri = gameUri,
                                    title = title,
                                    systemId = detectedSystemId,
                                    developer = null,
                                    coverFrontUrl = null,
                                    lastIndexedAt = System.currentTimeMillis(),
                                    lastPlayedAt = System.currentTimeMillis()
                                )
                                
                                // insert returns the new row ids. The first id is read back so
                                // that finalGame carries the generated id used in the launch URI;
                                // it is narrowed from Long with toInt.
                                val ids = database.gameDao().insert(listOf(newGame))
                                println("Inserted new game with IDs: $ids")
                                
                                if (ids.isNotEmpty()) {
                                    game = database.gameDao().findById(ids[0].toInt())
                                }
                            } catch (e: Exception) {
                                // Any exception in this block, including one from insert or
                                // findById, is recorded here and reported under INVALID_SYSTEM_ID.
                                invalidSystemId = detectedSystemId
                            }
                        }
                    }
                }
                
                // Checked before the launch step, so an import failure is answered once and the
                // database is closed before the coroutine returns.
                if (invalidSystemId != null) {
                    withContext(Dispatchers.Main) {
                        result.error("INVALID_SYSTEM_ID", "System ID '$invalidSystemId' is not supported by Lemuroid", null)
                    }
                    database.close()
                    return@launch
                }
                
                // 4. 保存游戏引用以便在主线程使用
                finalGame = game
                println("Final game to play: $finalGame")
                
                // 5. 回到主线程启动游戏
                withContext(Dispatchers.Main) {
                    if (finalGame != null) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        // Builds a custom-scheme URI carrying this app's package name and the
                        // game's row id, ending in e.g. /play-game/id/42. The system resolves
                        // which activity receives it.
                        intent.data = Uri.parse("lemuroid://${applicationContext.packageName}/play-game/id/${finalGame.id}")
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        
                        // 添加可选参数
                        coreLibrary?.let { intent.putExtra("EXTRA_CORE_LIBRARY", it) }
                        // Each extra is added only when non-null. An empty cheatsPath is therefore
                        // still added as EXTRA_INITIAL_CHEATS_PATH, while the inline cheats below
                        // are also used.
                        systemDirectory?.let { intent.putExtra("EXTRA_SYSTEM_DIRECTORY", it) }
                        savesDirectory?.let { intent.putExtra("EXTRA_SAVES_DIRECTORY", it) }
                        statesDirectory?.let { intent.putExtra("EXTRA_STATES_DIRECTORY", it) }
                        cheatsPath?.let { intent.putExtra("EXTRA_INITIAL_CHEATS_PATH", it) }
                        
                        // 如果 cheatsPath 为空，处理 cheats 数据
                        if (cheatsPath == null || cheatsPath.isEmpty()) {
                            cheats?.let {
                                if (it.isNotEmpty()) {
                                    val gameCheats = it.map { cheatMap ->
                                        val title = cheatMap["title"] as? String ?: ""
                                        // 支持 default 为 Boolean、Int (0/1) 或 String
                                        val default = cheatMap["default"]
                                        val arcadeVarPrefix = cheatMap["arcadeVarPrefix"] as? String ?: ""
                                        val isCustom = cheatMap["isCustom"] as? Boolean ?: false
                                        
                                        // 处理 options 字段（多选项 cheat）
                                        val optionsList = cheatMap["options"] as? List<Map<String, Any?>>
                                        // 处理 value 字段，可能是 String 或 List<String>
                                        val value = when (val v = cheatMap["value"]) {
                                            is List<*> -> v.joinToString("\n")
                                            null -> ""
                                            else -> v.toString()
                                        }
                                        
                                        // A cheat with a non-empty options list becomes a
                                        // multi-option cheat, with empty code and selected false.
                                        // Each option's value is flattened the same way as the
                                        // cheat's own value.
                                        if (!optionsList.isNullOrEmpty()) {
                                            // 多选项 cheat：使用 Cheat 构造函数
                                            val cheatOptions = optionsList.map { optionMap ->
                                                val description = optionMap["description"] as? String ?: ""
                                                val optionValue = optionMap["value"]
                                                val valueStr = when (optionValue) {
                                                    is List<*> -> optionValue.joinToString("\n")
                                                    null -> ""
                                                    else -> optionValue.toString()
                                                }
                                                CheatOption(description, valueStr)
                                            }
                                            // Only an Int default is taken as the option index: a
                                            // default of 2 gives index 2, while true, "2" or null
                                            // all give 0.
                                            val defaultIndex = when (default) {
                                                is Int -> default
                                                else -> 0
                                            }
                                            Cheat(
                                                title = title,
                                                code = "",
                                                selected = false,
                                                options = cheatOptions,
                                                defaultIndex = defaultIndex,
                                                isCustom = isCustom,
                                                arcadeVarPrefix = arcadeVarPrefix
                                            )
                                        } else {
                                            // 单选项 cheat：使用 Cheat 构造函数（使用默认空列表）
                                            val isEnabled = when (default) {
                                                is Boolean -> default
                                                is Int -> default == 1
                                                is String -> default == "1" || default.equals("true", ignoreCase = true)
                                                else -> false
                                            }
                                            // A cheat with no options is enabled when default is
                                            // true, 1, "1" or "true" in any case; 0, "0", 2 and
                                            // null leave it off. If both title and value are
                                            // empty, the entry becomes null and filterNotNull
                                            // drops it. An empty title with a value is named
                                            // "Cheat".
                                            if (title.isNotEmpty() || value.isNotEmpty()) {
                                                Cheat(
                                                    title = if (title.isEmpty()) "Cheat" else title,
                                                    code = value,
                                                    selected = isEnabled,
                                                    options = emptyList(),
                                                    defaultIndex = -1,
                                                    isCustom = isCustom,
                                                    arcadeVarPrefix = arcadeVarPrefix
                                                )
                                            } else null
                                        }
                                    }.filterNotNull()
                                    // The list from map has the static type List, which putExtra
                                    // does not accept, so it is copied into an ArrayList to use
                                    // the Serializable overload. If every entry was dropped, an
                                    // empty list is still added.
                                    intent.putExtra("EXTRA_INITIAL_CHEATS", ArrayList(gameCheats))
                                }
                            }
                        }
                        
                        startActivity(intent)
                        result.success(true)
                    } else {
                        result.error("GAME_NOT_FOUND", "Game not found and could not be auto-imported", null)
                    }
                }
                // Normal-path close, after the main-thread launch or GAME_NOT_FOUND answer has
                // run.
                database.close()
            } catch (e: Exception) {
                database.close()
                withContext(Dispatchers.Main) {
                    result.error("ERROR", e.message, null)
                }
            }
        }
    }

    /**
     * An empty code uses the first locale of the system configuration. Any other code is used as a
     * language tag, e.g. "ja" gives Locale("ja"). The locale becomes the JVM default and is
     * applied to this activity's Resources through a fresh Configuration that sets only the
     * locale.
     */
    private fun setAppLocale(languageCode: String) {
        // 如果 languageCode 为空字符串，使用系统默认语言；否则使用指定的语言代码
        val locale = if (languageCode.isEmpty()) {
            // 获取系统默认语言（不直接修改系统语言设置）
            Resources.getSystem().configuration.locales.get(0)
        } else {
            // 使用 Flutter 传递的语言代码（如 "zh", "en", "ja" 等）
            Locale(languageCode)
        }
        
        Locale.setDefault(locale)
        val config = Configuration()
        config.setLocale(locale)
        resources.updateConfiguration(config, resources.displayMetrics)
    }
}
