/*
 * Runs the launcher screen from start to game launch. First it checks whether this APK build is
 * flagged for the test update servers. It then reads the head commit of the file list and walks
 * parent commits back to the locally stored commit, or fetches a full file tree when none is
 * stored. It merges the file actions so the newest action per file wins, verifies local files by
 * MD5 on a worker thread, and downloads missing or mismatched files in parallel. Once every file
 * matches, it saves the head commit, checks maintenance, calculates a network route and enables
 * the buttons. Starting the game needs a session confirmed by the auth API, obtained through an
 * Auth Tab or Custom Tab sign-in plus polling of a handoff endpoint.
 */
package br.com.taltabex.muaway.game;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.auth.AuthTabIntent;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;

import br.com.taltabex.muaway.game.helper.AndroidOS;
import br.com.taltabex.muaway.game.helper.MD5;
import br.com.taltabex.muaway.game.launcher.AuthGameHandoffResponse;
import br.com.taltabex.muaway.game.launcher.AuthGameSignInResponse;
import br.com.taltabex.muaway.game.launcher.Commit;
import br.com.taltabex.muaway.game.launcher.CommitFileData;
import br.com.taltabex.muaway.game.launcher.CommitHead;
import br.com.taltabex.muaway.game.launcher.GameSettings;
import br.com.taltabex.muaway.game.launcher.Maintenance;
import br.com.taltabex.muaway.game.waynetworktunneling.WayNetworkTunneling;
import br.com.taltabex.muaway.game.waynetworktunneling.WebSocketRouteEntry;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.androidnetworking.interfaces.ParsedRequestListener;

import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.Response;

import org.libsdl.app.SDLActivity;

/**
 * Each update stage starts the next one from its success callback, so no step returns a result to
 * its caller. Progress lives in the fields below, which onCreate must initialise before
 * StartProcess runs. Download threads change the byte totals only inside blocks synchronized on
 * this activity.
 */
public class LauncherActivity extends AppCompatActivity
{
    /**
     * Set up in onCreate with exactly two fraction digits and used to print megabytes, e.g.
     * 1572864 bytes / 1024 / 1024 = 1.5, shown as 1.50.
     */
    private DecimalFormat decimalFormat;
    private ProgressBar totalProgressBar;
    private TextView currentStage;
    private TextView currentPercent;

    /**
     * Opened on the "MuAwaYLauncher" preferences file, whose "CurrentCommit" key records the last
     * fully applied commit; the editor below is fetched again before each write.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor sharedPreferencesEditor;
    /**
     * Root folder for game files; every local path is built under it and checked by
     * isInsideExternalPath before anything is written or deleted.
     */
    private String externalPath;
    /**
     * Becomes true only when game_settings lists this build as a test build; passed to native code
     * through SetGameVersion.
     */
    private boolean isBuildTestServer;
    /**
     * Hash of the last commit whose files were all applied, or "" when none is stored or after a
     * repair; an empty value makes GetRecursivelyCommitData fetch the full file tree instead of
     * single commits.
     */
    private String currentCommit;
    private String currentApkVersionName;
    private int currentApkVersionCode;
    /**
     * Set to 3 in onCreate and sent both to native SetGameVersion and to the sign-in API.
     */
    private int platformCode;
    /**
     * Commits gathered by the parent walk, head first, so index 0 is the newest.
     */
    private List<Commit> commitList;
    /**
     * Counted by VerifyUpdateActionList for each action-1 entry whose local file is missing or
     * fails MD5; ProcessUpdateActionListStart resets it to the list size when they differ.
     */
    private int totalFilesToBeUpdated;
    /**
     * Sum of file_size_compressed over the entries counted in totalFilesToBeUpdated; progress
     * percentages divide by this.
     */
    private long totalFilesSizeToBeDownload;
    private int totalFilesUpdated;
    /**
     * Holds live byte counts for downloads still running plus file_size_compressed for finished
     * ones, so it moves with streamed data and is settled to the compressed size when a file
     * passes MD5.
     */
    private long totalFilesSizeDownloaded;
    private CommitHead commitHead;
    /**
     * Merged file entries; once verified, positions in this list are the download identifiers used
     * by pendingDownloads, activeDownloads and totalDownloadHelper, so the list must not be
     * reordered while downloads run.
     */
    private List<CommitFileData> updateActions;
    /**
     * Null until CalculateRoute finishes; onRouteButton then lists these entries after the
     * automatic choice.
     */
    private WebSocketRouteEntry[] webSocketRouteEntries;
    private ConnectivityManager connectivityManager;
    /**
     * For each running download index, the bytes already added to totalFilesSizeDownloaded, so the
     * next update can subtract them before adding the new count; read and written inside
     * synchronized(this).
     */
    private Map<Integer, Long> totalDownloadHelper;
    /**
     * Becomes true only when the user accepts the mobile-data dialog; until then
     * processNextDownloads waits for Wi-Fi.
     */
    private boolean canDownloadWithoutWifi;
    /**
     * Language code that picks the maintenance message and the path segment of the sign-in page.
     */
    private String displayLanguageCode;
    /**
     * Filled from AndroidOS.getHardwareId in onCreate and sent as a request header, as a sign-in
     * body field and inside the handoff token; stays null if that call throws.
     */
    private String hardwareSerial;
    /**
     * The three credentials are reloaded from settings by UpdateAuthenticationButton; a non-empty
     * authenticationToken lets onStartGameButton skip sign-in.
     */
    private String authenticationUsername;
    private String authenticationToken;
    private String authenticationJwtToken;

    /**
     * Used only for the maintenance status request.
     */
    private final String statusApiHost = MuAwaYApplication.serviceUrl("https://status.launcher.example/");
    /**
     * Base of the sign-in web page opened by onAuthenticationButton.
     */
    private final String authWebHost = MuAwaYApplication.serviceUrl("https://id.launcher.example");
    /**
     * Base for session checks, sign-in and handoff polling.
     */
    private final String authApiHost = MuAwaYApplication.serviceUrl("https://api-auth.launcher.example");

    /**
     * Serves game_settings and file blobs; handleCheckBuildTestServerResponse replaces it and
     * updateHostFileList when this build is flagged as a test build.
     */
    private String updateHost = MuAwaYApplication.serviceUrl("https://update-a.cdn.example");
    /**
     * Serves commit_head.json, full_file_tree.json and per-commit JSON files.
     */
    private String updateHostFileList = MuAwaYApplication.serviceUrl("https://update-list.launcher.example");

    // Limite de downloads paralelo
    private static final int MAX_CONCURRENT_DOWNLOADS = 16;

    // Armazenar referências dos downloads
    private Map<Integer, Integer> downloadIdToIndexMap = new HashMap<>();
    /**
     * Queue of updateActions indices waiting to download; filled in shuffled order at start, and
     * failed or mismatched downloads are appended to its end.
     */
    private List<Integer> pendingDownloads = new ArrayList<>();
    /**
     * Indices whose download or MD5 check is running; processNextDownloads keeps its size below
     * MAX_CONCURRENT_DOWNLOADS.
     */
    private Set<Integer> activeDownloads = new HashSet<>();
    /**
     * Time of the last progress repaint; setting it to 0 makes the next updateDownloadProgressUI
     * call repaint at once.
     */
    private long lastUIUpdateTime = 0;
    /**
     * Shared by the repaint throttle and by the periodic task's repost delay.
     */
    private static final int UI_UPDATE_INTERVAL = 300; // Intervalo de 300ms entre atualizações de UI
    /**
     * Together these limit polling-error breadcrumbs to one per 10 seconds while the count still
     * includes every error.
     */
    private long lastAuthPollingErrorBreadcrumbTimeMs = 0;
    private int authPollingErrorCount = 0;

    // Método para tratar downloads completos
    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A broadcast without the extra yields -1; the ID is cast to int to match the map
            // keys, and IDs not in the map are logged and ignored.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            if (!downloadIdToIndexMap.containsKey((int)downloadId))
            {
                SentryLogcatAdapter.e("Launcher", "Download ID não encontrado no mapa: " + downloadId);
                return;
            }

            Integer index = downloadIdToIndexMap.get((int)downloadId);
            // Guards against an index left over from an earlier, longer updateActions list.
            if (index >= updateActions.size())
            {
                SentryLogcatAdapter.e("Launcher", "Índice de download fora dos limites: " + index);
                return;
            }

            CommitFileData uae = updateActions.get(index);

            Log.d("Launcher", "Download completo: " + uae.getClient_file_name());

            // Verifica se o arquivo foi realmente baixado e validado
            File outputFile = new File(uae.getAndroid_local_file_path() + uae.getClient_file_name());

            // A missing file goes back to the pending queue; it is removed from the active set
            // first so processNextDownloads can use the freed slot.
            if (!outputFile.exists())
            {
                SentryLogcatAdapter.e("Launcher", "Arquivo não existe após download: " + uae.getClient_file_name());
                activeDownloads.remove(index);
                pendingDownloads.add(index);  // Tentar baixar novamente
                processNextDownloads();
                return;
            }

            // Validar o download
            if (MD5.checkMD5(uae.getFile_hash_md5(), outputFile))
            {
                // Atualizar contadores
                totalFilesUpdated++;
                // Credits the compressed size, the same figure summed into
                // totalFilesSizeToBeDownload, so both totals stay comparable.
                totalFilesSizeDownloaded += uae.getFile_size_compressed();

                // Processar o download completo no thread principal
                handleDownloadComplete(index);
            }
            else
            {
                // Hash não corresponde, tentar download novamente
                SentryLogcatAdapter.e("Launcher", "Hash do arquivo não corresponde: " + uae.getClient_file_name());
                // Deleting the bad file makes isFileUpdated report it as missing and lets the
                // retry start from scratch.
                outputFile.delete();

                // Remover da lista de ativos e adicionar novamente à fila pendente
                activeDownloads.remove(index);
                pendingDownloads.add(index);
                processNextDownloads();
            }
        }
    };

    /**
     * Reached only through UpdateFinish; a failed request is retried after one second with no
     * retry limit, and the returned true does not depend on the outcome.
     */
    private boolean CheckMaintenance()
    {
        Log.d("Launcher", "Get Maintenance Status");
        currentStage.setText(getString(R.string.stage_maintenance));
        // (int) System.currentTimeMillis() keeps only the low 32 bits and may be negative, but it
        // changes between calls, so every URL is distinct and caches cannot answer with an old
        // response.
        AndroidNetworking
                .get(statusApiHost + "/maintenance_android/{cacheByPass}")
                .addPathParameter("cacheByPass", String.valueOf((int) System.currentTimeMillis()))
                .setPriority(Priority.LOW)
                .build()
                .getAsObject(Maintenance.class, new ParsedRequestListener<Maintenance>() {
                    @Override
                    public void onResponse(Maintenance response)
                    {
                        handleMaintenanceResponse(response);
                    }

                    @Override
                    public void onError(ANError error) {
                        SentryLogcatAdapter.e("Launcher","Get Maintenance error: " + error.getErrorBody());
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CheckMaintenance();
                            }
                        }, 1000);
                    }
                });
        return true;
    }

    private void handleMaintenanceResponse(Maintenance data)
    {
        // While maintenance is on, the flow stops here and CalculateRoute is not reached.
        if (data.isIs_maintenance())
        {
            String message;

            // Picks the message by language; "vi" and "vn" share one message, and any other code,
            // including "es", falls back to the Portuguese text.
            switch(displayLanguageCode)
            {
                case "en":
                    message = data.getMsg_en();
                    break;
                case "vi":
                case "vn":
                    message = data.getMsg_vi();
                    break;
                case "pt":
                    message = data.getMsg_pt();
                    break;
                case "zh":
                    message = data.getMsg_zh();
                    break;
                default:
                    message = data.getMsg_pt();
                    break;
            }


            // Both the button and any dismissal finish the activity, so the user cannot continue
            // past this dialog.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.warning_maintenance_title)
                    .setMessage(message)
                    .setIcon(R.drawable.muaway_flat)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            finish();
                        }
                    })
                    .show();
            return;
        }

        // No maintenance: continue to route calculation, the last step before the buttons are
        // enabled.
        CalculateRoute();
    }

    private void handleCheckBuildTestServerResponse(GameSettings response)
    {
        // An entry matches only if its build equals this APK's versionCode, its platform is
        // "android" and its ts is 1; e.g. versionCode 120 with {build 120, "android", ts 1}
        // switches both hosts, and the loop stops at the first match.
        for (int i = 0; i < response.getVersion().size(); i++)
        {
            if ((response.getVersion().get(i).getBuild() == currentApkVersionCode)
                    && (response.getVersion().get(i).getPlatform().equals("android"))
                    && response.getVersion().get(i).getTs() == 1)
            {
                isBuildTestServer = true;
                updateHost = MuAwaYApplication.serviceUrl("https://update-b.cdn.example");
                updateHostFileList = MuAwaYApplication.serviceUrl("https://update-b.cdn.example");
                // Tells native code at once; StartGameActivity later passes the same flag again.
                SetGameVersion(currentApkVersionName, currentApkVersionCode, true, this.platformCode);
                break;
            }
        }

        // Runs whether or not a match was found, and after the hosts are chosen, so the commit
        // lookup uses the test hosts when the build is flagged.
        GetCommitHead();
    }

    private void handleCheckBuildTestServerError(ANError error)
    {
        // Failures retry the same request after one second, with no limit.
        SentryLogcatAdapter.e("Launcher","Check Build TestServer: " + error.getErrorBody());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CheckBuildTestServer();
            }
        }, 1000);
    }

    private void CheckBuildTestServer()
    {
        Log.d("Launcher", "Check Build TestServer");

        AndroidNetworking
                .get(updateHost + "/game_settings/{cacheByPass}")
                .addPathParameter("cacheByPass", String.valueOf((int) System.currentTimeMillis()))
                .setPriority(Priority.LOW)
                .build()
                .getAsObject(GameSettings.class, new ParsedRequestListener<GameSettings>() {
                    @Override
                    public void onResponse(GameSettings response) {
                        handleCheckBuildTestServerResponse(response);
                    }
                    @Override
                    public void onError(ANError error) {
                        handleCheckBuildTestServerError(error);
                    }
                });
    }

    // Método para verificar todos os downloads ativos
    private void checkAllActiveDownloads() {
        // Diagnostic only: logs the names of files being downloaded, skipping indices beyond the
        // current list.
        Log.d("Launcher", "Verificando status de " + activeDownloads.size() + " downloads ativos");

        if (activeDownloads.size() > 0) {
            StringBuilder activeDownloadsList = new StringBuilder("Downloads ativos: ");

            for (Integer index : activeDownloads) {
                if (index < updateActions.size()) {
                    CommitFileData uae = updateActions.get(index);
                    activeDownloadsList.append("\n - ").append(uae.getClient_file_name());
                }
            }

            Log.d("Launcher", activeDownloadsList.toString());
        }
    }

    // Método para processar downloads completos na thread principal
    private void handleDownloadComplete(final int index) {
        // Remover da lista de downloads ativos
        activeDownloads.remove(index);

        // Atualizar progresso
        // O updateDownloadProgressUI já tem seu próprio controle de frequência
        lastUIUpdateTime = 0; // Forçar atualização na UI
        // lastUIUpdateTime was zeroed just above, so this call skips its 300 ms throttle and
        // repaints immediately.
        updateDownloadProgressUI();

        Log.d("Launcher", "Download concluído e validado, index: " + index +
                ", Total completados: " + totalFilesUpdated + "/" + totalFilesToBeUpdated);

        // Verificar se todos os downloads foram concluídos
        if (activeDownloads.isEmpty() && pendingDownloads.isEmpty())
        {
            // Both queues empty means no download or MD5 check is queued or running.
            Log.d("Launcher", "Todos os downloads concluídos! Total: " + totalFilesUpdated + "/" +
                    totalFilesToBeUpdated + ", Size: " + totalFilesSizeDownloaded + "/" + totalFilesSizeToBeDownload);

            // Verificar se realmente todos os arquivos foram atualizados
            if (totalFilesUpdated >= totalFilesToBeUpdated) {
                // Forçar atualização para 100%
                totalProgressBar.setProgress(100);
                currentPercent.setText("100%");

                Log.d("Launcher", "Atualizando para mostrar 100% e finalizando o processo de atualização");
                // Removing the periodic task here stops it from also calling UpdateFinish on its
                // next tick.
                processUpdateActionListStartHandler.removeCallbacks(processUpdateActionListStartUpdateUITask);
                UpdateFinish();
            } else {
                // Counters say files are missing even though nothing is queued, so every entry is
                // checked on disk again.
                SentryLogcatAdapter.e("Launcher", "Nem todos os arquivos foram atualizados! " +
                        totalFilesUpdated + "/" + totalFilesToBeUpdated);

                // Verificar quais arquivos não foram atualizados corretamente e tentar novamente
                for (int i = 0; i < updateActions.size(); i++) {
                    // Re-reads the file and its MD5, so entries already correct on disk are not
                    // queued again.
                    if (!isFileUpdated(i)) {
                        // Arquivo que não foi atualizado, adicionar de volta à fila
                        Log.d("Launcher", "Arquivo não atualizado, adicionando de volta à fila: " +
                                updateActions.get(i).getClient_file_name());
                        pendingDownloads.add(i);
                    }
                }

                // A new round starts only when the scan queued at least one file.
                if (!pendingDownloads.isEmpty()) {
                    // Reiniciar processo se houver arquivos não atualizados
                    Log.d("Launcher", "Reiniciando downloads para " + pendingDownloads.size() + " arquivos");
                    processNextDownloads();
                }
            }
            return;
        }

        // Processar próximos downloads
        processNextDownloads();
    }

    // Método para verificar se um arquivo específico foi atualizado
    private boolean isFileUpdated(int index) {
        // Returns false for an index outside the list, a missing file or an MD5 mismatch; true
        // only when the file on disk matches its hash.
        if (index >= updateActions.size()) return false;

        CommitFileData uae = updateActions.get(index);
        File file = new File(uae.getAndroid_local_file_path() + uae.getClient_file_name());

        if (!file.exists()) return false;

        return MD5.checkMD5(uae.getFile_hash_md5(), file);
    }

    private void handleGetCommitHeadResponse(CommitHead response)
    {
        commitHead = response;

        // An APK older than the server minimum cannot update its files; the dialog sends the user
        // to the APK page, and any dismissal also closes the launcher.
        if (commitHead.minimum_apk_version_required > currentApkVersionCode)
        {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.warning_olddated_apk_version_title))
                    .setMessage(getString(R.string.warning_olddated_apk_version_message))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Opens the APK update page in the browser, then finishes the
                            // launcher.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse(MuAwaYApplication.serviceUrl("https://apk.launcher.example/android/apk-update")));
                            Log.d("Launcher", "Update Redirect: " + "https://apk.launcher.example/android/apk-update");
                            startActivity(browserIntent);
                            finish();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            finish();
                        }
                    })
                    .show();
            return;
        }

        // When the head equals the stored commit there is nothing to download; UpdateFinish stores
        // the same head again and moves on to maintenance.
        if (!commitHead.getHead().equals(currentCommit))
        {
            // A fresh list keeps commits from an earlier walk out of this merge.
            commitList = new ArrayList<Commit>();
            GetRecursivelyCommitData(commitHead.getHead());
        }
        else
            UpdateFinish();
    }

    private void handleGetCommitHeadError(ANError error)
    {
        SentryLogcatAdapter.e("Launcher","GetCommitHead error: " + error.getErrorBody());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                GetCommitHead();
            }
        }, 1000);
    }

    private void GetCommitHead()
    {
        Log.d("Launcher", "Get Commit Head");
        // Each failure retries after one second; commitHead is assigned only when a response
        // arrives.
        currentStage.setText(getString(R.string.stage_get_commit_head));
        AndroidNetworking
                .get(updateHostFileList + "/commit_head.json?time={cacheByPass}")
                .addPathParameter("cacheByPass", String.valueOf((int) System.currentTimeMillis()))
                .setPriority(Priority.LOW)
                .build()
                .getAsObject(CommitHead.class, new ParsedRequestListener<CommitHead>() {
                    @Override
                    public void onResponse(CommitHead response) {
                        handleGetCommitHeadResponse(response);
                    }

                    @Override
                    public void onError(ANError error) {
                        handleGetCommitHeadError(error);
                    }
                });
    }

    private void handleGetRecursivelyCommitDataResponse(Commit response)
    {
        // The walk continues through parent hashes until it reaches the stored commit. For
        // example, stored C1 and head C3 with parents C2 and C1 fetch C3 then C2, giving [C3, C2];
        // C1 itself is not fetched because its files are already in place.
        commitList.add(response);

        if (!response.parent_commit_hash.equals(currentCommit))
            GetRecursivelyCommitData(response.parent_commit_hash);
        else
            ConsolidateCommits();
    }

    private void handleGetRecursivelyCommitDataError(ANError error)
    {
        SentryLogcatAdapter.e("Launcher","GetRecursivelyCommitData error: " + error.getErrorBody());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A failure at any depth discards the partial list and restarts the walk from the
                // head, so no commit is skipped or added twice.
                commitList.clear();
                GetRecursivelyCommitData(commitHead.getHead());
            }
        }, 1000);
    }

    private void GetRecursivelyCommitData(String commitHash)
    {
        currentStage.setText(getString(R.string.stage_get_recursively_commit_data));

        // An empty hash ends the walk with whatever commits were gathered.
        if (commitHash.isEmpty())
        {
            ConsolidateCommits();
            return;
        }

        // With no stored commit, the full file tree is fetched in place of any single commit,
        // whatever hash was asked for; its parent hash is then compared with "" to decide whether
        // the walk ends.
        if (currentCommit.isEmpty())
        {
            AndroidNetworking
                    .get(updateHostFileList + "/full_file_tree.json?time={cacheByPass}")
                    .addPathParameter("cacheByPass", String.valueOf((int) System.currentTimeMillis()))
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsObject(Commit.class, new ParsedRequestListener<Commit>()
                    {
                        @Override
                        public void onResponse(Commit response)
                        {
                            handleGetRecursivelyCommitDataResponse(response);
                        }
                        @Override
                        public void onError(ANError error) {
                            handleGetRecursivelyCommitDataError(error);
                        }
                    });
            return;
        }

        // Normal case: one JSON file per commit, named after its hash.
        AndroidNetworking
                .get(updateHostFileList + "/commit_{lastCommit}.json")
                .addPathParameter("lastCommit", commitHash)
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsObject(Commit.class, new ParsedRequestListener<Commit>()
                {
                    @Override
                    public void onResponse(Commit response) {
                        handleGetRecursivelyCommitDataResponse(response);
                    }

                    @Override
                    public void onError(ANError error) {
                        handleGetRecursivelyCommitDataError(error);
                    }
                });
    }

    private void ConsolidateCommits()
    {
        Log.d("Launcher", "Consolidate Commits");
        updateActions = new ArrayList<>();

        // commitList holds the head first, so walking from the last index applies the oldest
        // commit first. Each entry replaces any earlier entry for the same path and name, so only
        // the newest action per file survives, placed at the position of its latest change. For
        // example, an older commit updating a file and a newer one deleting it leave only the
        // delete.
        for(int i = commitList.size() - 1; i >= 0; i--)
        {
            for(int u = 0; u < commitList.get(i).getCommit_file_data().size(); u++)
            {
                CommitFileData o = commitList.get(i).getCommit_file_data().get(u);

                for(int f = 0; f < updateActions.size(); f++)
                {
                    CommitFileData uae = updateActions.get(f);

                    // A file matches only when both client path and file name are equal as exact,
                    // case-sensitive strings.
                    if (uae.getClient_path().equals(o.getClient_path()) && uae.getClient_file_name().equals(o.getClient_file_name()))
                    {
                        updateActions.remove(f);
                        break;
                    }
                }
                updateActions.add(o);
            }
        }

        VerifyUpdateActionList();
    }

    private void VerifyUpdateActionList()
    {
        Log.d("Launcher", "Verify Update Action List");
        currentStage.setText(getString(R.string.stage_verify_update_action_list));
        // Verificar os arquivos (MD5) fora do thread principal
        new Thread(new Runnable() {
            public void run() {
                Iterator<CommitFileData> itr = updateActions.iterator();
                while(itr.hasNext())
                {
                    CommitFileData o = itr.next();
                    // Drops the first character of client_path and turns backslashes into slashes;
                    // e.g. "\Data\Item\" becomes externalPath + "Data/Item/". client_path must be
                    // at least one character long, or substring throws.
                    String localFileStoragePath = externalPath + o.getClient_path().substring(1).replace('\\','/');

                    // Both the folder and the full file path must resolve inside externalPath; an
                    // entry that escapes it is dropped and neither downloaded nor deleted.
                    if (!isInsideExternalPath(localFileStoragePath) || !isInsideExternalPath(localFileStoragePath + o.getClient_file_name()))
                    {
                        SentryLogcatAdapter.e("Launcher", "Caminho de arquivo fora do diretório do jogo: " + o.getClient_path() + o.getClient_file_name());
                        itr.remove();
                        continue;
                    }

                    // Stored on the entry so download, receiver and isFileUpdated all use the same
                    // resolved path.
                    o.setAndroid_local_file_path(localFileStoragePath);

                    // Action 1 keeps the entry only when the file is missing or its MD5 differs,
                    // and counts it and its compressed size.
                    if (o.action == 1)
                    {
                        File f = new File(localFileStoragePath + o.getClient_file_name());
                        if (f.exists() && MD5.checkMD5(o.getFile_hash_md5(), f))
                        {
                            itr.remove();
                        }
                        else
                        {
                            totalFilesToBeUpdated++;
                            totalFilesSizeToBeDownload+=o.getFile_size_compressed();
                        }
                    }
                    else if (o.action == 2)
                    {
                        // Action 2 deletes the local file at once and drops the entry; entries
                        // with any other action value stay in the list without being counted.
                        File f = new File(localFileStoragePath + o.getClient_file_name());
                        if (f.exists())
                            f.delete();
                        itr.remove();
                    }
                }

                Log.d("Launcher", "Total de arquivos a serem atualizados: " + totalFilesToBeUpdated + ", Tamanho da lista de ações: " + updateActions.size());

                // ProcessUpdateActionList shows dialogs and touches views, so it must run back on
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        ProcessUpdateActionList();
                    }
                });
            }
        }).start();
    }

    /**
     * getCanonicalPath resolves ".." and symbolic links, so "/data/game/../x" becomes "/data/x"
     * and fails the check against base "/data/game".
     */
    private boolean isInsideExternalPath(String filePath) {
        try {
            String base = new File(externalPath).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            // Appending the separator stops a sibling such as "/data/game2" from passing as inside
            // "/data/game".
            String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(basePrefix);
        } catch (IOException e) {
            // A path that cannot be made canonical is treated as outside.
            return false;
        }
    }

    /**
     * Returns true only when an active network exists, reports connected and is of Wi-Fi type; a
     * missing manager also gives false.
     */
    private boolean isWifiConnected() {
        // Garantir que connectivityManager está inicializado
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected() &&
                activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private void updateDownloadProgressUI() {
        // Limitar a taxa de atualização da UI
        if (totalFilesSizeToBeDownload > 0) {
            long currentTime = System.currentTimeMillis();

            // Atualizar com menos frequência para melhorar desempenho
            if (currentTime - lastUIUpdateTime >= UI_UPDATE_INTERVAL) {
                // Repaints at most once per 300 ms; calls inside the window return without
                // changing the screen.
                lastUIUpdateTime = currentTime;

                // Verificar a cada 30 segundos todos os downloads ativos
                if (currentTime % 30000 < 500) { // Verificar por volta de 30 segundos, com margem de 500ms
                    // Fires only when the wall clock is in the first 500 ms of a 30-second window,
                    // so with 300 ms repaints it runs about once per 30 seconds and can miss a
                    // window.
                    checkAllActiveDownloads();
                }

                // Atualizar barra de progresso
                long percentage = totalFilesSizeDownloaded * 100 / totalFilesSizeToBeDownload;

                // Evitar mostrar 100% antes de realmente completar (especialmente importante em redes lentas)
                if (percentage >= 99 && totalFilesUpdated < totalFilesToBeUpdated) {
                    // Holds at 99 while files remain; e.g. 99.5 MB of 100 MB with one file still
                    // unchecked shows 99%, not 100%.
                    percentage = 99; // Cap at 99% until all files are updated
                }

                // The bar must use a 0–100 range, since the percentage is passed straight in.
                totalProgressBar.setProgress((int) percentage);
                currentPercent.setText(percentage + "%");

                // Atualizar informações de texto
                String downloadedSizeStr = decimalFormat.format(totalFilesSizeDownloaded / 1024.0f / 1024.0f);
                String totalSizeStr = decimalFormat.format(totalFilesSizeToBeDownload / 1024.0f / 1024.0f);
                // The stage line shows megabytes done against the total, both with two decimals.
                currentStage.setText(String.format("%s (%s/%s MB)",
                        getString(R.string.stage_download),
                        downloadedSizeStr,
                        totalSizeStr));

                // Log de progresso apenas a cada 5 segundos para reduzir I/O
                if (currentTime % 5000 < 500) {
                    // Logs only within the first 500 ms of each 5-second window, the same trick as
                    // the 30-second check above.
                    Log.d("Download", "Total progress: " + percentage + "%, Files: " +
                            totalFilesUpdated + "/" + totalFilesToBeUpdated +
                            ", Size: " + totalFilesSizeDownloaded + "/" + totalFilesSizeToBeDownload +
                            ", Active downloads: " + activeDownloads.size() +
                            ", Pending downloads: " + pendingDownloads.size());
                }
            }
        }
    }

    // Método para baixar um arquivo diretamente
    private void downloadFileDirectly(final int index) {
        // An out-of-range index returns without touching activeDownloads, so it is neither marked
        // active nor queued again.
        if (index >= updateActions.size()) {
            return;
        }

        final CommitFileData uae = updateActions.get(index);
        // Blobs are stored by content hash under a folder named after the hash's first two
        // characters, e.g. hash "ab12…" maps to /blobs/ab/ab12….jpg; the hash must have at least
        // two characters.
        final String urlFile = updateHost + "/blobs/" + uae.getFile_hash_md5().substring(0, 2) + "/" + uae.getFile_hash_md5() + ".jpg";
        final String destFilePath = uae.getAndroid_local_file_path() + uae.getClient_file_name();

        Log.i("Launcher", "Download direto: " + uae.getClient_file_name());

        // Criar o diretório de destino se necessário
        File destDir = new File(uae.getAndroid_local_file_path());
        if (!destDir.exists()) {
            // A failed mkdirs is only logged; opening the temporary file then throws, and the
            // catch below queues the file again.
            boolean created = destDir.mkdirs();
            if (!created) {
                SentryLogcatAdapter.e("Launcher", "Não foi possível criar diretório: " + uae.getAndroid_local_file_path());
            }
        }

        // Adicionar à lista de downloads ativos
        activeDownloads.add(index);

        if (totalDownloadHelper == null) {
            totalDownloadHelper = new HashMap<>();
        }

        // Inicializar o valor atual para este download
        synchronized (LauncherActivity.this) {
            // Registering 0 before the thread starts means the first progress update subtracts
            // nothing from the shared byte total.
            totalDownloadHelper.put(index, 0L);
        }

        // Usar threads de download para melhorar o desempenho
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                InputStream input = null;
                FileOutputStream output = null;

                try {
                    URL url = new URL(urlFile);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);

                    // Any status other than 200 throws, so redirects and errors both end up in the
                    // catch that queues the file again.
                    int responseCode = connection.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        throw new IOException("Erro HTTP: " + responseCode);
                    }

                    // getContentLength returns -1 when the length is unknown; percentage logging
                    // below is then skipped.
                    int fileLength = connection.getContentLength();

                    // Verificar se o arquivo é pequeno (menor que 100 bytes)
                    boolean isSmallFile = (fileLength > 0 && fileLength < 100);

                    input = connection.getInputStream();

                    // Criar um arquivo temporário primeiro
                    File tempFile = new File(destFilePath + ".tmp");

                    // Criar o stream de saída instrumentado pelo Sentry
                    try {
                        // Wraps the file stream so Sentry records the file write; creation errors
                        // are logged and rethrown to the outer catch.
                        output = SentryFileOutputStream.Factory.create(new FileOutputStream(tempFile), tempFile);
                    } catch (Exception e) {
                        SentryLogcatAdapter.e("Launcher", "Erro ao criar FileOutputStream: " + e.getMessage(), e);
                        throw e;
                    }

                    byte[] buffer = new byte[32768]; // Aumentar o buffer para melhor desempenho
                    int bytesRead;
                    long totalBytesRead = 0;
                    long lastProgressUpdateBytes = 0;
                    long lastProgressUpdateTime = System.currentTimeMillis();

                    // Ler dados do inputStream e escrever para o outputStream
                    while ((bytesRead = input.read(buffer)) != -1) {
                        try {
                            output.write(buffer, 0, bytesRead);
                            totalBytesRead += bytesRead;

                            // Atualizar progresso total com menos frequência
                            long currentTime = System.currentTimeMillis();
                            // Atualizar a cada 100KB ou a cada 200ms
                            if ((totalBytesRead - lastProgressUpdateBytes > 102400) ||
                                    (currentTime - lastProgressUpdateTime > 200)) {

                                // Progress is shared only after more than 100 KB or more than 200
                                // ms since the last share, limiting lock and UI traffic.
                                lastProgressUpdateBytes = totalBytesRead;
                                lastProgressUpdateTime = currentTime;

                                // Usar synchronized para evitar condições de corrida
                                synchronized (LauncherActivity.this) {
                                    Long lastAmountLong = totalDownloadHelper.get(index);
                                    long lastAmount = (lastAmountLong == null) ? 0 : lastAmountLong;
                                    // Swaps the earlier count for the new one; e.g. 204800 bytes
                                    // recorded and 307200 now read adds a net 102400 to the shared
                                    // total.
                                    totalFilesSizeDownloaded -= lastAmount;
                                    totalFilesSizeDownloaded += totalBytesRead;
                                    totalDownloadHelper.put(index, totalBytesRead);

                                    // Atualizar UI a cada 300ms
                                    if ((currentTime - lastUIUpdateTime) > UI_UPDATE_INTERVAL) {
                                        // Posts a repaint only if 300 ms have passed since the
                                        // last one; updateDownloadProgressUI applies its own
                                        // throttle again on the UI thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateDownloadProgressUI();
                                            }
                                        });
                                    }
                                }

                                // Para arquivos grandes, logar progresso a cada 20%
                                if (!isSmallFile && fileLength > 0) {
                                    int progress = (int)(totalBytesRead * 100 / fileLength);
                                    // Logs only when the integer percentage at an update point is
                                    // exactly a multiple of 20, so some steps appear twice and
                                    // others not at all.
                                    if (progress % 20 == 0) { // Logar a cada 20%
                                        Log.d("Launcher", "Download progresso: " + progress + "% - " + uae.getClient_file_name());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            SentryLogcatAdapter.e("Launcher", "Erro ao escrever dados: " + e.getMessage(), e);
                            throw e;
                        }
                    }

                    // Garantir que todos os dados são escritos para o arquivo
                    output.flush();
                    // Setting output to null after closing stops the finally block from closing it
                    // a second time.
                    output.close();
                    output = null; // Definir como null para evitar fechamento duplo no finally

                    // Download completo, logar apenas uma vez
                    Log.d("Launcher", "Download concluído para " + uae.getClient_file_name());

                    // Renomear o arquivo temporário para o destino final
                    File destFile = new File(destFilePath);
                    // File.renameTo does not promise to replace an existing file, so the old one
                    // is deleted first; if that delete fails it is only logged and the failed
                    // rename then throws.
                    if (destFile.exists()) {
                        boolean deleted = destFile.delete();
                        if (!deleted) {
                            SentryLogcatAdapter.e("Launcher", "Não foi possível remover arquivo existente: " + destFilePath);
                        }
                    }

                    boolean renamed = tempFile.renameTo(destFile);
                    if (!renamed) {
                        SentryLogcatAdapter.e("Launcher", "Não foi possível renomear o arquivo temporário: " +
                                tempFile.getAbsolutePath() + " para " + destFile.getAbsolutePath());
                        throw new IOException("Não foi possível renomear o arquivo temporário");
                    }

                    // Verificar MD5 em thread separada para não bloquear
                    // Prioridade BAIXA para não impactar o desempenho
                    Thread md5Thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The hash is checked on a separate thread so this download thread can
                            // close its connection straight away.
                            if (MD5.checkMD5(uae.getFile_hash_md5(), destFile)) {
                                // Sucesso completo - atualizar contadores em bloco synchronized
                                synchronized (LauncherActivity.this) {
                                    // Replaces the streamed byte count with the compressed size,
                                    // so a finished file adds exactly file_size_compressed to the
                                    // total.
                                    Long lastAmountLong = totalDownloadHelper.get(index);
                                    if (lastAmountLong != null) {
                                        long lastAmount = lastAmountLong;
                                        totalFilesSizeDownloaded -= lastAmount;
                                    }

                                    totalFilesUpdated++;
                                    totalFilesSizeDownloaded += uae.getFile_size_compressed();
                                    totalDownloadHelper.remove(index);
                                }

                                // Processar download completo no thread principal
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // handleDownloadComplete changes the queues and views, so
                                        // it runs on the UI thread.
                                        handleDownloadComplete(index);
                                    }
                                });
                            } else {
                                // Hash não corresponde
                                SentryLogcatAdapter.e("Launcher", "Hash do arquivo não corresponde: " + uae.getClient_file_name());

                                // A mismatched file is deleted before the retry so a corrupt copy
                                // is never left in place.
                                if (destFile != null && destFile.exists()) {
                                    destFile.delete();
                                }

                                // Agendar nova tentativa no thread principal
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Takes back the partial bytes so the total does not count
                                        // the failed attempt, then queues the index at the end for
                                        // another try.
                                        synchronized (LauncherActivity.this) {
                                            Long lastAmountLong = totalDownloadHelper.get(index);
                                            if (lastAmountLong != null) {
                                                long lastAmount = lastAmountLong;
                                                totalFilesSizeDownloaded -= lastAmount;
                                                totalDownloadHelper.remove(index);
                                            }
                                        }

                                        activeDownloads.remove(index);
                                        pendingDownloads.add(index);
                                        processNextDownloads();
                                    }
                                });
                            }
                        }
                    });

                    // One below normal priority, so hash checks yield to download threads.
                    md5Thread.setPriority(Thread.NORM_PRIORITY - 1); // Prioridade baixa
                    md5Thread.start();

                } catch (Exception e) {
                    // Network, HTTP, file and rename errors all land here and queue the file
                    // again; there is no retry limit, only the Wi-Fi and concurrency checks in
                    // processNextDownloads.
                    SentryLogcatAdapter.e("Launcher", "Erro no download direto: " + e.getMessage());

                    // Tentar novamente mais tarde no thread principal
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (LauncherActivity.this) {
                                Long lastAmountLong = totalDownloadHelper.get(index);
                                if (lastAmountLong != null) {
                                    long lastAmount = lastAmountLong;
                                    totalFilesSizeDownloaded -= lastAmount;
                                    totalDownloadHelper.remove(index);
                                }
                            }

                            activeDownloads.remove(index);
                            pendingDownloads.add(index);
                            processNextDownloads();
                        }
                    });
                } finally {
                    // Limpeza dos recursos, independente do sucesso
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            SentryLogcatAdapter.e("Launcher", "Erro ao fechar outputStream", e);
                        }
                    }
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            SentryLogcatAdapter.e("Launcher", "Erro ao fechar inputStream", e);
                        }
                    }
                    // Runs once the MD5 thread has been started; the connection is released
                    // without waiting for the hash check.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Called at start, after each finished or failed download, and from its own delayed reposts.
     */
    private void processNextDownloads() {
        // Verificar conexão WiFi
        if (!canDownloadWithoutWifi && !isWifiConnected()) {
            // Without Wi-Fi and without the user's consent, it shows a waiting message and checks
            // again every 5 seconds.
            currentStage.setText(getString(R.string.stage_download_waiting_wifi));

            // Verificar novamente após 5 segundos
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    processNextDownloads();
                }
            }, 5000);

            return;
        }

        int startedDownloads = 0;

        // Iniciar mais downloads se houver espaço disponível
        while (activeDownloads.size() < MAX_CONCURRENT_DOWNLOADS && !pendingDownloads.isEmpty()) {
            try {
                // remove(0) with an int picks List.remove(int index), so it takes the head of the
                // queue, not the value 0.
                int nextIndex = pendingDownloads.remove(0);

                // Stale indices are skipped and not queued again.
                if (nextIndex >= updateActions.size()) {
                    SentryLogcatAdapter.e("Launcher", "Índice de download fora dos limites: " + nextIndex);
                    continue;
                }

                downloadFileDirectly(nextIndex);
                startedDownloads++;

                // Pequeno atraso para não sobrecarregar a UI, mas apenas se necessário
                if (startedDownloads >= 3 && activeDownloads.size() > 5) {
                    // Starts downloads in bursts: from empty, six start (the first break needs
                    // more than five active), then three more per 100 ms pass until 16 are active.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            processNextDownloads();
                        }
                    }, 100);
                    break;
                }
            } catch (Exception e) {
                // A failure to start one download is logged and the loop moves on to the next
                // index.
                SentryLogcatAdapter.e("Launcher", "Erro ao iniciar download: " + e.getMessage());
                // Continuar mesmo com erro no download atual
            }
        }

        // Atualizar a UI
        updateDownloadProgressUI();
    }

    /**
     * Created while the activity is constructed, so it uses the UI thread's looper and the
     * periodic task runs on the UI thread.
     */
    private final Handler processUpdateActionListStartHandler = new Handler();
    /**
     * Kept in a field so handleDownloadComplete can cancel it with removeCallbacks.
     */
    private Runnable processUpdateActionListStartUpdateUITask;

    /**
     * Resets the download state, queues every index, starts the first batch and starts a 300 ms
     * task that finishes the update when all files are counted and nothing is active.
     */
    private void ProcessUpdateActionListStart()
    {
        // Limpar as listas de downloads
        pendingDownloads.clear();
        activeDownloads.clear();
        totalFilesUpdated = 0;
        totalFilesSizeDownloaded = 0;
        lastUIUpdateTime = 0; // Resetar o timer de atualização da UI

        // Resetar o mapa de progresso
        if (totalDownloadHelper == null) {
            totalDownloadHelper = new HashMap<>();
        } else {
            totalDownloadHelper.clear();
        }

        // Verificar se o cálculo de arquivos está correto
        if (totalFilesToBeUpdated != updateActions.size()) {
            SentryLogcatAdapter.w("Launcher", "Inconsistência detectada: totalFilesToBeUpdated=" +
                    totalFilesToBeUpdated + ", updateActions.size=" + updateActions.size());
            // Makes the file total match the list; e.g. five counted files plus one entry with
            // another action value gives 6.
            totalFilesToBeUpdated = updateActions.size(); // Correção automática
        }

        Log.d("Launcher", "Iniciando downloads de " + totalFilesToBeUpdated + " arquivos, tamanho total: " +
                totalFilesSizeToBeDownload / 1024 / 1024 + "MB");

        // Adicionar todos os índices à lista de pendentes
        for (int i = 0; i < updateActions.size(); i++) {
            pendingDownloads.add(i);
        }

        // EMBARALHAR A LISTA DE DOWNLOADS PENDENTES
        Collections.shuffle(pendingDownloads);
        // Shuffling spreads the parallel requests across blob folders instead of following list
        // order.
        Log.d("Launcher", "Lista de downloads embaralhada aleatoriamente");

        // Atualizar UI inicial
        updateDownloadProgressUI();

        // Iniciar primeira rodada de downloads
        processNextDownloads();

        // Task para atualizar a UI periodicamente
        processUpdateActionListStartUpdateUITask = new Runnable() {
            // Repaints and checks for completion every 300 ms; it stops reposting once it calls
            // UpdateFinish.
            @Override
            public void run() {
                updateDownloadProgressUI();

                // Verificar se todos os arquivos foram processados
                if (totalFilesUpdated >= totalFilesToBeUpdated && activeDownloads.isEmpty()) {
                    // Garantir 100% visual e finalizar
                    totalProgressBar.setProgress(100);
                    currentPercent.setText("100%");
                    UpdateFinish();
                } else {
                    // Continuar atualizando a UI
                    processUpdateActionListStartHandler.postDelayed(this, UI_UPDATE_INTERVAL);
                }
            }
        };

        // Iniciar a task de atualização da UI
        processUpdateActionListStartHandler.post(processUpdateActionListStartUpdateUITask);
    }

    private void ProcessUpdateActionList()
    {
        Log.d("Launcher", "Process Update Action List");
        // Every file already matched, so it skips straight to saving the head commit.
        if (totalFilesToBeUpdated == 0)
        {
            UpdateFinish();
            return;
        }

        // No active network or a non-Wi-Fi type asks the user before downloading; the message
        // shows the size in MB.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null || activeNetwork.getType() != ConnectivityManager.TYPE_WIFI)
        {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.warning_download_without_wifi_title))
                    .setMessage(MessageFormat.format(getString(R.string.warning_download_without_wifi_message), totalFilesSizeToBeDownload / 1024f / 1024f))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Consent lets processNextDownloads run without Wi-Fi for the rest of
                            // this activity's life.
                            canDownloadWithoutWifi = true;
                            ProcessUpdateActionListStart();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Toast.makeText(LauncherActivity.this, getString(R.string.error_cannot_start_without_update), Toast.LENGTH_LONG).show();
                            // Refusing closes every activity in the task, since the game cannot
                            // start without the update.
                            finishAffinity();
                        }
                    })
                    .show();
            return;
        }

        ProcessUpdateActionListStart();
    }

    private void UpdateFinish()
    {
        // The head commit is stored only here, after all files are in place, so an interrupted
        // update starts again from the old commit next time.
        Log.d("Launcher", "Update Finish");

        sharedPreferences = getSharedPreferences("MuAwaYLauncher", Context.MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString("CurrentCommit", commitHead.getHead());
        sharedPreferencesEditor.apply();

        // The maintenance check comes after the file update; its success path leads to route
        // calculation.
        CheckMaintenance();
    }

    private void CalculateRoute()
    {
        Log.d("Launcher", "Calculate Route");
        currentStage.setText(getString(R.string.stage_wnt_find_route));
        // Each call makes a new tunneling object and stores it in the application for later use.
        MuAwaYApplication.setWayNetworkTunneling(new WayNetworkTunneling(this));

        new Thread(new Runnable() {
            public void run() {
                MuAwaYApplication.getWayNetworkTunneling().StartCalculateRoute();

                // Polls every 500 ms on this worker thread with no timeout, so the buttons stay
                // disabled until the route is ready.
                while(MuAwaYApplication.getWayNetworkTunneling().CheckIsRouteReady() == false)
                {
                    Log.d("Launcher", "Waiting for route calculation");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Saved for onRouteButton before the UI is told the launcher is ready.
                webSocketRouteEntries = MuAwaYApplication.getWayNetworkTunneling().GetRouteList();

                Log.d("Launcher", "Route calculation done");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        SetLauncherReady();
                    }
                });
            }
        }).start();
    }

    /**
     * Enables the four buttons that stay disabled during update, repair and route calculation.
     */
    public void SetLauncherReady()
    {
        Log.d("Launcher", "Set Launcher Ready");
        currentStage.setText(getString(R.string.stage_update_finish));
        ((Button)findViewById(R.id.authenticationButton)).setEnabled(true);
        ((Button)findViewById(R.id.startGameButton)).setEnabled(true);
        ((Button)findViewById(R.id.repairButton)).setEnabled(true);
        ((Button)findViewById(R.id.routeButton)).setEnabled(true);
    }

    public void onStartGameButton(View view)
    {
        // Without a stored session token, the button starts sign-in instead of the game.
        if (authenticationToken.isEmpty())
        {
            onAuthenticationButton(view);
            return;
        }
        ((Button)findViewById(R.id.startGameButton)).setEnabled(false);
        // Resetting the counter gives CheckGameSession its four attempts for this press.
        CheckGameSessionCount = 0;
        CheckGameSession();
    }

    /**
     * Clearing the stored commit makes the next run fetch the full file tree and check every file
     * by MD5; the counters are zeroed because VerifyUpdateActionList adds to them rather than
     * setting them.
     */
    private void SetAsRepairMode()
    {
        sharedPreferences = getSharedPreferences("MuAwaYLauncher", Context.MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString("CurrentCommit", "");
        sharedPreferencesEditor.apply();
        currentCommit = "";

        totalFilesToBeUpdated = 0;
        totalFilesSizeToBeDownload = 0;
        totalFilesUpdated = 0;
        totalFilesSizeDownloaded = 0;
        totalDownloadHelper = new HashMap<Integer, Long>();
    }

    public void onRepairButton(View view)
    {
        // Only the yes button acts; no and dismiss leave the launcher as it is.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.repair_alert_title))
                .setMessage(getString(R.string.repair_alert_message))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SetAsRepairMode();

                        ((Button)findViewById(R.id.authenticationButton)).setEnabled(false);
                        ((Button)findViewById(R.id.startGameButton)).setEnabled(false);
                        ((Button)findViewById(R.id.repairButton)).setEnabled(false);
                        ((Button)findViewById(R.id.routeButton)).setEnabled(false);

                        // Restarts the whole flow from the test-server check, with buttons
                        // disabled until SetLauncherReady runs again.
                        StartProcess();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {

                    }
                })
                .show();
    }

    public void StartGameActivity()
    {
        SentryDiagnostics.activityEvent(this, "LauncherActivity.StartGameActivity", null);
        Log.d("Launcher", "Start Game Activity");

        // Passes version, build, test flag and platform code to native code before the game
        // activity starts.
        SetGameVersion(currentApkVersionName, currentApkVersionCode, isBuildTestServer, platformCode);

        AndroidOS os = new AndroidOS();
        String hwId = os.getHardwareId(this);
        boolean isEmu = os.isProbablyEmulator(this);
        // The hardware ID and emulator flag go to native code and, below, into Sentry extras.
        SetHardwareId(hwId, isEmu);

        Sentry.setExtra("hardware-serial", hwId);
        Sentry.setExtra("display-language-code", displayLanguageCode);

        currentStage.setText(getString(R.string.stage_starting_game));

        // Screen density is stored in the application for the game activity to read.
        MuAwaYApplication.WindowDensity = getResources().getDisplayMetrics().density;
        SentryDiagnostics.breadcrumb("android.init", "LauncherActivity.WindowDensity set", "density", Float.toString(MuAwaYApplication.WindowDensity));

        Intent intent = new Intent(this, GameSDLActivity.class);
        SentryDiagnostics.breadcrumb("android.lifecycle", "LauncherActivity.startActivity(GameSDLActivity)");
        // The launcher is finished as the game activity starts, so it does not stay underneath the
        // game screen.
        finish();
        startActivity(intent);

    }

    /**
     * Hides status and navigation bars; the sticky flag brings them back only briefly after a
     * swipe.
     */
    void setImmersiveSticky() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide navigation bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        // Keep the app content behind the bars even if user swipes them up
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SentryDiagnostics.activityEvent(this, "LauncherActivity.onCreate.begin", savedInstanceState);

        // Screenshot rule: a crashed event always gets a screenshot; otherwise none while
        // debouncing, and only FATAL events get one.
        SentryAndroid.init(this, options -> {
            options.setBeforeScreenshotCaptureCallback((event, hint, debounce) -> {
                if (event.isCrashed()) {
                    return true;
                }

                if (debounce) {
                    // Pular screenshot quando o debounce estiver ativo
                    return false;
                }

                // Capturar apenas eventos fatais
                return event.getLevel() == SentryLevel.FATAL;
            });
        });
        SentryDiagnostics.activityEvent(this, "LauncherActivity.onCreate.afterSentryInit", savedInstanceState);

        setTheme(R.style.AppTheme_LauncherActivity);
        setContentView(R.layout.activity_launcher);


        // A launch that carries a "url" extra opens it in a browser before the launcher carries
        // on.
        if (getIntent().getExtras() != null)
        {
            boolean urlExists = false;
            for (String key : getIntent().getExtras().keySet())
            {
                if (key.equalsIgnoreCase("url"))
                    urlExists = true;
            }


            if (urlExists)
            {

                String url = (String) getIntent().getExtras().get("url");
                Intent newBrowserIntent = new Intent(Intent.ACTION_VIEW);
                newBrowserIntent.setData(Uri.parse(url));
                startActivity(newBrowserIntent);
            }

        }

        MuAwaYApplication.setContext(this);
        try
        {
            // A failure here leaves hardwareSerial null for the requests that send it.
            AndroidOS os = new AndroidOS();
            hardwareSerial = os.getHardwareId(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setImmersiveSticky();
        View decorView = getWindow().getDecorView();
        // The system clears these flags when bars are shown, so they are set again on every
        // visibility change.
        decorView
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
                {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility)
                    {
                        // Note that system bars will only be "visible" if none of the
                        // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                        setImmersiveSticky();
                    }
                });
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        AndroidNetworking.initialize(getApplicationContext());

        totalProgressBar = (ProgressBar)findViewById(R.id.totalProgressBar);
        currentStage = (TextView)findViewById(R.id.currentStage);
        currentPercent = (TextView)findViewById(R.id.currentPercent);

        // externalPath must be set before PlatformFileUtils and the verification step use it.
        externalPath = MuAwaYApplication.GetExternalPath();

        PlatformFileUtils.init_asset_manager(getAssets());
        PlatformFileUtils.set_external_storage_path(externalPath);

        totalFilesToBeUpdated = 0;
        totalFilesSizeToBeDownload = 0;
        totalDownloadHelper = new HashMap<Integer, Long>();

        sharedPreferences = getSharedPreferences("MuAwaYLauncher", Context.MODE_PRIVATE);
        // Missing key gives "", which selects the full-file-tree path.
        currentCommit = sharedPreferences.getString("CurrentCommit", "");
        displayLanguageCode = MuAwaYApplication.SettingWrapperGetValue("display_language");

        // On a first run the language comes from the device locale if it is one of five supported
        // codes, else "en", and is saved; e.g. a French locale gives "en".
        if (currentCommit.isEmpty())
        {
            String displayLanguage = Locale.getDefault().getLanguage().toLowerCase();

            if (displayLanguage.equals("en") ||
                    displayLanguage.equals("pt") ||
                    displayLanguage.equals("zh") ||
                    displayLanguage.equals("vi") ||
                    displayLanguage.equals("es"))
            {
                displayLanguageCode = displayLanguage;
            }
            else
            {
                displayLanguageCode = "en";
            }

            MuAwaYApplication.SettingWrapperSetValue("display_language", displayLanguageCode);
        }

        // Defaults used if the package lookup fails.
        currentApkVersionCode = 0;
        currentApkVersionName = "0.0.0";
        isBuildTestServer = false;

        decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setMinimumFractionDigits(2);

        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentApkVersionCode = pInfo.versionCode;
            currentApkVersionName = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        ((TextView)findViewById(R.id.textGameVersion)).setText(String.format("%s %s (%d)", getString(R.string.launcherGameVersion), currentApkVersionName, currentApkVersionCode));
        platformCode = 3;
        UpdateAuthenticationButton();

        // On API 26–28 without READ_PHONE_STATE, it asks for the permission and returns before the
        // receiver is registered and the update starts; onRequestPermissionsResult starts the flow
        // once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
        {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                return;
            }
        }

        // From API 26 the receiver is registered as not exported, so only this app's broadcasts
        // reach it; older versions use the plain form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_NOT_EXPORTED);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        Intent launchIntent = getIntent();
        // A launch by a sign-in redirect goes to a running game if there is one; otherwise its
        // code is used here and the update still starts.
        if (launchIntent != null && Intent.ACTION_VIEW.equals(launchIntent.getAction())) {
            if (forwardAuthIntentToRunningGame(launchIntent))
                return;
            Uri uri = launchIntent.getData();
            handleAuthCodeFromUri(uri);
        }

        StartProcess();
    }

    @Override
    protected void onDestroy()
    {
        SentryDiagnostics.activityEvent(this, "LauncherActivity.onDestroy", null);
        // The receiver may never have been registered if onCreate returned early for the
        // permission, so the failed unregister is caught and only logged.
        super.onDestroy();

        // Limpeza de receivers (pode não ter sido registrado se o onCreate saiu para pedir permissão)
        try {
            unregisterReceiver(onDownloadComplete);
        } catch (IllegalArgumentException e) {
            SentryLogcatAdapter.w("Launcher", "Receiver não registrado", e);
        }
    }

    private void StartProcess()
    {
        // Entry point of the update chain; each step starts the next from its callback.
        CheckBuildTestServer();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        SentryDiagnostics.activityEvent(this, "LauncherActivity.onResume", null);

        setImmersiveSticky();
    }

    @Override
    protected void onPause()
    {
        SentryDiagnostics.activityEvent(this, "LauncherActivity.onPause", null);
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        SentryDiagnostics.activityEvent(this, "LauncherActivity.onStop", null);
        super.onStop();
    }

    /**
     * Empty body: the back button does nothing on this screen.
     */
    @Override
    public void onBackPressed()
    {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1, the READ_PHONE_STATE request from onCreate, is handled; denial
        // shows a message and closes the launcher.
        if (requestCode != 1)
            return;

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            StartProcess();
        }
        else
        {
            Toast.makeText(LauncherActivity.this, getString(R.string.error_permission_denied), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public void onLanguageButton(View view)
    {
        String[] languages = new String[]{
                getString(R.string.language_en),
                getString(R.string.language_pt),
                getString(R.string.language_vi),
                getString(R.string.language_zh),
                getString(R.string.language_es)
        };

        new AlertDialog.Builder(this)
                .setTitle(R.string.language_selector_title)
                .setItems(languages, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String code;

                        // Dialog positions map in order to en, pt, vi, zh, es; the choice is saved
                        // and used by later sign-in pages and maintenance messages.
                        switch (which) {
                            case 0: code = "en"; break;
                            case 1: code = "pt"; break;
                            case 2: code = "vi"; break;
                            case 3: code = "zh"; break;
                            case 4: code = "es"; break;
                            default: code = "en"; break;
                        }

                        displayLanguageCode = code;

                        MuAwaYApplication.SettingWrapperSetValue("display_language", displayLanguageCode);
                    }
                })
                .show();
    }


    public void onRouteButton(View view)
    {
        String[] items;

        if (webSocketRouteEntries != null)
        {
            String preferredRouteIdentifier = MuAwaYApplication.SettingWrapperGetValue("preferred_route_identifier");
            // Slot 0 is the automatic choice, so route i is at position i + 1.
            items = new String[webSocketRouteEntries.length + 1];
            items[0] = getString(R.string.route_automatic);

            // An empty saved identifier means automatic, so that entry is marked as current.
            if (preferredRouteIdentifier.length() == 0)
                items[0] += " " + getString(R.string.route_selected_current);

            int index = 1;

            for(WebSocketRouteEntry o : webSocketRouteEntries)
            {
                // Each line shows the upper-cased route name and its time; the entry whose name
                // equals the saved identifier is marked as current.
                items[index] = String.format(getString(R.string.route_entry), o.Name.toUpperCase(), o.Time);

                if (preferredRouteIdentifier.equals(o.Name))
                    items[index] += " " + getString(R.string.route_selected_current);

                index++;
            }
        }
        else
        {
            items = new String[]
                    {
                            getString(R.string.route_automatic)
                    };
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.route_selector_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String message = "";

                        if (which == 0)
                        {
                            MuAwaYApplication.SettingWrapperSetValue("preferred_route_identifier", "");
                            message = String.format(getString(R.string.route_selected_success), getString(R.string.route_automatic));
                        }
                        else
                        {
                            // Position 1 maps to route 0; e.g. which = 2 saves
                            // webSocketRouteEntries[1].Name.
                            String value = webSocketRouteEntries[which - 1].Name;
                            MuAwaYApplication.SettingWrapperSetValue("preferred_route_identifier", value);
                            message = String.format(getString(R.string.route_selected_success), value.toUpperCase());
                        }

                        Toast.makeText(LauncherActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /**
     * Counts /v1/me attempts for the current start press; onStartGameButton resets it to 0.
     */
    public int CheckGameSessionCount = 0;

    public void CheckGameSession()
    {
        Log.d("Launcher", "Check Game Session");
        final String jwtPresent = String.valueOf(authenticationJwtToken != null && !authenticationJwtToken.isEmpty());
        SentryDiagnostics.breadcrumb("auth.session", "CheckGameSession.start", "has_jwt", jwtPresent, "attempt", Integer.toString(CheckGameSessionCount + 1));
        currentStage.setText(getString(R.string.stage_check_game_session));
        // Incremented before the request, so the error handler sees the attempt number that just
        // failed.
        CheckGameSessionCount++;

        // Sends the hardware ID header and the JWT as a bearer token; the result decides between
        // starting the game and signing in again.
        AndroidNetworking
                .get(authApiHost + "/v1/me")
                .addHeaders("X-Service-DHD", hardwareSerial)
                .addHeaders("Authorization", "Bearer " + authenticationJwtToken)
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsOkHttpResponse(new OkHttpResponseListener()
                {
                    @Override
                    public void onResponse(Response response)
                    {
                        Log.d("Launcher", "Check Game Session Success");
                        // Closing the body does not change the status code, so isSuccessful can
                        // still be read afterwards.
                        response.close();
                        if (response.isSuccessful())
                        {
                            SentryDiagnostics.breadcrumb("auth.session", "CheckGameSession.ok");
                            StartGameActivity();
                            return;
                        }

                        SentryDiagnostics.breadcrumbWarn("auth.session", "CheckGameSession.invalid_session", "http_ok", String.valueOf(response != null), "code", response != null ? Integer.toString(response.code()) : "null");

                        // A rejected session clears all stored credentials, enables the start
                        // button again and opens sign-in.
                        currentStage.setText(getString(R.string.stage_update_finish));
                        ((Button)findViewById(R.id.startGameButton)).setEnabled(true);
                        SaveAuthenticationToken("", "", "");
                        onAuthenticationButton(null);
                    }

                    @Override
                    public void onError(ANError anError)
                    {
                        Log.d("Launcher", "Check Game Session Error");
                        SentryDiagnostics.breadcrumbWarn("auth.session", "CheckGameSession.error", "attempt", Integer.toString(CheckGameSessionCount), "error_code", anError != null ? Integer.toString(anError.getErrorCode()) : "null");

                        // Network errors retry after 500 ms; after the fourth failed request
                        // (count 4) the game starts anyway without a confirmed session.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (CheckGameSessionCount < 4)
                                    CheckGameSession();
                                else
                                    StartGameActivity();
                            }
                        }, 500);
                    }
                });
    }

    public void SaveAuthenticationToken(String username, String sessionToken, String authenticationJwtToken)
    {
        // Counts as cleared only when all three values are null or empty; the breadcrumb records
        // which values are present, not the values.
        boolean cleared = (username == null || username.isEmpty()) && (sessionToken == null || sessionToken.isEmpty()) && (authenticationJwtToken == null || authenticationJwtToken.isEmpty());
        SentryDiagnostics.breadcrumb("auth.state", cleared ? "SaveAuthenticationToken.cleared" : "SaveAuthenticationToken.saved", "has_username", String.valueOf(username != null && !username.isEmpty()), "has_token", String.valueOf(sessionToken != null && !sessionToken.isEmpty()), "has_jwt", String.valueOf(authenticationJwtToken != null && !authenticationJwtToken.isEmpty()));
        MuAwaYApplication.SettingWrapperSetValue("authentication_username", username);
        MuAwaYApplication.SettingWrapperSetValue("authentication_token", sessionToken);
        MuAwaYApplication.SettingWrapperSetValue("authentication_jwt_token", authenticationJwtToken);
        // Reloads the fields from settings so they match what was just saved.
        UpdateAuthenticationButton();
    }

    /**
     * New random token made for each sign-in page; the polling loop asks the auth API for a code
     * under it.
     */
    private String authApiHandoffToken = null;
    /**
     * Last code sent to sign-in, so a code arriving by both redirect and polling is used only
     * once.
     */
    private String previousIncomingCode = "";
    private boolean manualPollingAuthResultCancel = false;
    /**
     * 0 means polling is not running; a start while non-zero is ignored as a duplicate.
     */
    private long manualPollingAuthResultStartTime = 0;
    private final Handler manualPollingAuthResultHandler = new Handler();

    /**
     * Reloads the three credentials from settings and updates Sentry tags with whether a username
     * and JWT are present; no view is changed here.
     */
    public void UpdateAuthenticationButton()
    {
        authenticationUsername = MuAwaYApplication.SettingWrapperGetValue("authentication_username");
        authenticationToken = MuAwaYApplication.SettingWrapperGetValue("authentication_token");
        authenticationJwtToken = MuAwaYApplication.SettingWrapperGetValue("authentication_jwt_token");

        final boolean jwtNonEmpty = (authenticationJwtToken != null && !authenticationJwtToken.isEmpty());
        final boolean usernameNonEmpty = (authenticationUsername != null && !authenticationUsername.isEmpty());

        // Atualiza tags globais para facilitar filtros/agrupamento no Sentry
        try {
            Sentry.setTag("auth_state", jwtNonEmpty ? "logged_in" : "logged_out");
            Sentry.setExtra("auth_username_present", String.valueOf(usernameNonEmpty));
            Sentry.setExtra("auth_jwt_present", String.valueOf(jwtNonEmpty));
        } catch (Throwable ignored) {}

        SentryDiagnostics.breadcrumb("auth.state", "UpdateAuthenticationButton", "has_username", String.valueOf(usernameNonEmpty), "has_jwt", String.valueOf(jwtNonEmpty));
    }

    /**
     * Registered as a field so registration happens while the activity is constructed, before it
     * starts, as activity-result registration requires.
     */
    private final ActivityResultLauncher<Intent> authLauncher = AuthTabIntent.registerActivityResultLauncher(
            this, this::handleAuthResult);
    /**
     * Sent as service-id in the sign-in URL and as a path segment when polling.
     */
    private final String AuthApiServiceId = "YOUR_AUTH_SERVICE_ID";

    public void onAuthenticationButton(View view)
    {
        final String jwtPresent = String.valueOf(authenticationJwtToken != null && !authenticationJwtToken.isEmpty());
        SentryDiagnostics.breadcrumb("auth.ui", "AuthenticationButton.tap", "has_jwt", jwtPresent, "language", displayLanguageCode == null ? "null" : displayLanguageCode, "platform", Integer.toString(platformCode));

        // Each tap makes a new handoff token, so polling from an earlier tap uses the token from
        // this one.
        Uri authUri = buildAuthUri();

        AuthTabIntent authTabIntent = new AuthTabIntent.Builder().build();

        boolean useAuthTab = false;
        try {
            // Finds the default Custom Tabs browser package, or null; Auth Tab is used only if
            // that browser supports it.
            String packageName = CustomTabsClient.getPackageName(this, null);
            if (packageName != null) {
                useAuthTab = CustomTabsClient.isAuthTabSupported(this, packageName);
            }
        } catch (Exception e) {
            SentryLogcatAdapter.w("Launcher", "Error checking AuthTab support", e);
            SentryDiagnostics.breadcrumbWarn("auth.flow", "AuthTab.support_check.error", "error", e.getClass().getSimpleName());
        }

        if (useAuthTab) {
            Log.d("Launcher", "AuthTab is supported; launching AuthTab");
            SentryDiagnostics.breadcrumb("auth.flow", "AuthTab.launch", "uri", safeUriForSentry(authUri));
            // Auth Tab returns the redirect to handleAuthResult through authLauncher; the Custom
            // Tab path relies on the redirect intent or on polling.
            authTabIntent.launch(authLauncher, authUri, BuildConfig.APP_SCHEME);
        } else {
            Log.d("Launcher", "AuthTab not supported; falling back to Custom Tab");
            SentryDiagnostics.breadcrumb("auth.flow", "CustomTab.launch_fallback", "uri", safeUriForSentry(authUri));
            CustomTabsIntent customTabsIntent =
                    new CustomTabsIntent.Builder()
                            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                            .setShowTitle(false)
                            .build();
            customTabsIntent.launchUrl(this, authUri);
        }

        // Polling starts on both paths, so sign-in can finish even if the redirect never reaches
        // the app.
        StartManualPollingAuthResult(true);
    }

    private void CheckAuthCodeGameSignIn(String code)
    {
        // The same code arriving twice, from redirect and from polling, is sent to the API only
        // once.
        if (previousIncomingCode.equals(code)) {
            Log.d("Launcher", "Received a duplicated code, abort.");
            SentryDiagnostics.breadcrumbWarn("auth.redirect", "AuthCode.duplicate_ignored", "code_len", code != null ? Integer.toString(code.length()) : "null");
            return;
        }

        previousIncomingCode = code;

        SentryDiagnostics.breadcrumb("auth.api", "GameSignIn.start", "code_len", code != null ? Integer.toString(code.length()) : "null", "platform", Integer.toString(platformCode));
        // Exchanges the code plus device details for credentials.
        AndroidNetworking
                .post(authApiHost + "/v1/game/sign-in")
                .addBodyParameter("authCode", code)
                .addBodyParameter("hardwareId", hardwareSerial)
                .addBodyParameter("platform", String.valueOf(platformCode))
                .addBodyParameter("systemName", "Android")
                .addBodyParameter("systemVersion", Build.VERSION.RELEASE)
                .addBodyParameter("deviceBrand", Build.BRAND)
                .addBodyParameter("deviceModel", Build.MODEL)
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsObject(AuthGameSignInResponse.class, new ParsedRequestListener<AuthGameSignInResponse>() {
                    @Override
                    public void onResponse(AuthGameSignInResponse response)
                    {
                        Log.d("Launcher", "Game SignIn Success");
                        SentryDiagnostics.breadcrumb("auth.api", "GameSignIn.success", "has_username", String.valueOf(response != null && response.username != null && !response.username.isEmpty()), "has_access_token", String.valueOf(response != null && response.accessToken != null && !response.accessToken.isEmpty()));
                        // The session ID is saved as the authentication token and the access token
                        // as the JWT; the game is not started here.
                        SaveAuthenticationToken(response.username, response.sessionId, response.accessToken);
                        Toast.makeText(LauncherActivity.this, getString(R.string.auth_api_signin_success), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(ANError error)
                    {
                        Log.d("Launcher", "Game SignIn Error");
                        SentryDiagnostics.breadcrumbError("auth.api", "GameSignIn.error", "error_code", error != null ? Integer.toString(error.getErrorCode()) : "null", "error_detail", error != null && error.getMessage() != null ? error.getMessage() : "null");
                        Toast.makeText(LauncherActivity.this, getString(R.string.auth_api_signin_error), Toast.LENGTH_LONG).show();
                    }
                });

    }

    private void handleAuthCodeFromUri(Uri uri) {
        if (uri == null) {
            Log.d("Launcher", "URI is null, abort.");
            SentryDiagnostics.breadcrumbWarn("auth.redirect", "Redirect.uri_null");
            return;
        }

        Log.d("Launcher", "Received URI: " + safeUriForSentry(uri));

        // A redirect without a code query parameter is logged and ignored, and polling keeps
        // running.
        String code = uri.getQueryParameter("code");
        if (code == null) {
            Log.d("Launcher", "No 'code' found in URI");
            SentryDiagnostics.breadcrumbWarn("auth.redirect", "Redirect.missing_code", "uri", safeUriForSentry(uri));
            return;
        }

        Log.d("Launcher", "Code received, length: " + code.length());
        SentryDiagnostics.breadcrumb("auth.redirect", "Redirect.received_code", "uri", safeUriForSentry(uri), "code_len", Integer.toString(code.length()));

        // Polling stops before sign-in because the code has already arrived.
        StopManualPollingAuthResult();

        CheckAuthCodeGameSignIn(code);
    }

    /** While the game screen runs, the sign-in redirect is its own: hand it on and close the launcher. */
    private boolean forwardAuthIntentToRunningGame(Intent intent) {
        // With no game context the launcher handles the redirect itself; otherwise a copy of the
        // intent, with its action, data and extras, is sent to GameSDLActivity.
        if (SDLActivity.getContext() == null) {
            return false;
        }
        SentryDiagnostics.breadcrumb("android.lifecycle", "LauncherActivity.startActivity(GameSDLActivity, redirect)");
        startActivity(new Intent(intent).setClass(this, GameSDLActivity.class));
        finish();
        return true;
    }

    private void handleAuthResult(AuthTabIntent.AuthResult result) {
        // Only an OK result with a URI is used; cancel or failure is logged and polling carries on
        // until it times out.
        if (result.resultCode == Activity.RESULT_OK && result.resultUri != null) {
            handleAuthCodeFromUri(result.resultUri);
        } else {
            Log.d("Launcher", "Authentication canceled or failed (AuthTab)");
            SentryDiagnostics.breadcrumbWarn("auth.flow", "AuthTab.result_not_ok", "result_code", Integer.toString(result.resultCode), "has_uri", String.valueOf(result.resultUri != null));
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // setIntent makes later getIntent calls return this redirect instead of the original
        // launch intent.
        setIntent(newIntent);
        SentryDiagnostics.breadcrumb(
                "android.lifecycle",
                "LauncherActivity.onNewIntent",
                "intent_action", newIntent != null ? String.valueOf(newIntent.getAction()) : "null",
                "intent_flags", newIntent != null ? Integer.toString(newIntent.getFlags()) : "null"
        );

        if (newIntent != null && Intent.ACTION_VIEW.equals(newIntent.getAction())) {
            if (forwardAuthIntentToRunningGame(newIntent))
                return;
            Uri uri = newIntent.getData();
            handleAuthCodeFromUri(uri);
        }
    }

    private Uri buildAuthUri() {
        // MD5 of the hardware ID plus a random UUID gives a new token on every call.
        authApiHandoffToken = MD5.calculateMD5(hardwareSerial + UUID.randomUUID().toString());
        Log.d("Launcher", "Authentication Manual Polling Handoff Token generated");
        SentryDiagnostics.breadcrumb("auth.flow", "AuthUri.build", "has_handoff_token", String.valueOf(authApiHandoffToken != null && !authApiHandoffToken.isEmpty()), "language", displayLanguageCode == null ? "null" : displayLanguageCode);

        // The sign-in page gets language, service ID, encoded redirect address, build number,
        // device details and the handoff token; only the redirect address is URL-encoded.
        String uri = authWebHost + "/" + displayLanguageCode + "/?service-id=" + AuthApiServiceId +
                "&referrer=" + Uri.encode(BuildConfig.APP_SCHEME + "://authenticate") +
                "&service-version=" + currentApkVersionCode +
                "&platform=android" +
                "&system-version=" + Build.VERSION.RELEASE +
                "&device-manufacturer=" + Build.MANUFACTURER +
                "&device-brand=" + Build.BRAND +
                "&device-model=" + Build.MODEL +
                "&ht=" + authApiHandoffToken;
        return Uri.parse(uri);
    }

    /**
     * Each run polls once; a failed request schedules the next run through
     * StartManualPollingAuthResult(false), and a response or stop ends the loop.
     */
    Runnable manualPollingAuthResultRunnable = new Runnable() {
        @Override
        public void run()
        {
            Log.d("Launcher", "Authentication Manual Polling AuthResult Runnable");
            // A stop between runs takes effect here, on the next scheduled run.
            if (manualPollingAuthResultCancel)
            {
                Log.d("Launcher", "Authentication Manual Polling AuthResult Runnable - Cancel requested");
                SentryDiagnostics.breadcrumb("auth.polling", "ManualPolling.cancel_requested");
                StopManualPollingAuthResult();
                return;
            }

            long currentTime = System.currentTimeMillis();

            // Polling gives up 300000 ms, i.e. 5 minutes, after it started.
            if (currentTime - manualPollingAuthResultStartTime > 300000)
            {
                Log.d("Launcher", "Authentication Manual Polling AuthResult Runnable - Timeout");
                SentryDiagnostics.breadcrumbWarn("auth.polling", "ManualPolling.timeout");
                StopManualPollingAuthResult();
                return;
            }

            AndroidNetworking
                    .get(authApiHost + "/v1/auth/request/{serviceId}/{token}")
                    .addPathParameter("serviceId", AuthApiServiceId)
                    .addPathParameter("token", authApiHandoffToken)
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsObject(AuthGameHandoffResponse.class, new ParsedRequestListener<AuthGameHandoffResponse>() {
                        @Override
                        public void onResponse(AuthGameHandoffResponse response)
                        {
                            // Any response counts as the handoff; its authCode goes to sign-in,
                            // where duplicates are ignored.
                            StopManualPollingAuthResult();
                            SentryDiagnostics.breadcrumb("auth.polling", "ManualPolling.handoff_received", "has_code", String.valueOf(response != null && response.authCode != null && !response.authCode.isEmpty()));
                            CheckAuthCodeGameSignIn(response.authCode);
                        }

                        @Override
                        public void onError(ANError error)
                        {
                            // Registrar somente um resumo do erro
                            String errSummary;
                            // Builds a short summary from the message, or the error code when
                            // there is no message.
                            if (error != null) {
                                if (error.getMessage() == null) {
                                    errSummary = String.valueOf(error.getErrorCode());
                                } else {
                                    errSummary = error.getMessage();
                                }
                            } else {
                                errSummary = "unknown";
                            }
                            Log.d("Launcher", "Authentication Manual Polling AuthResult Runnable - Request Error: " + errSummary);

                            authPollingErrorCount++;

                            // Throttle de breadcrumbs: no máximo 1 a cada 10s
                            long now = System.currentTimeMillis();
                            // At most one breadcrumb per 10 seconds, while authPollingErrorCount
                            // still counts every failure.
                            if (now - lastAuthPollingErrorBreadcrumbTimeMs > 10000) {
                                lastAuthPollingErrorBreadcrumbTimeMs = now;
                                SentryDiagnostics.breadcrumbWarn(
                                        "auth.polling",
                                        "ManualPolling.request_error",
                                        "count", Integer.toString(authPollingErrorCount),
                                        "error_code", error != null ? Integer.toString(error.getErrorCode()) : "null"
                                );
                            }

                            // false keeps the original start time, so retries do not extend the
                            // 5-minute timeout.
                            StartManualPollingAuthResult(false);
                        }
                    });
        }
    };

    private void StartManualPollingAuthResult(boolean resetTimer)
    {
        if (resetTimer)
        {
            // A start with resetTimer while polling is running is ignored, so repeated taps do not
            // stack loops.
            if (manualPollingAuthResultStartTime != 0)
            {
                Log.d("Launcher", "Authentication Manual Polling AuthResult Runnable - Prevent duplicated runnable");
                SentryDiagnostics.breadcrumbWarn("auth.polling", "ManualPolling.duplicate_start_ignored");
                return;
            }
            manualPollingAuthResultCancel = false;
            manualPollingAuthResultStartTime = System.currentTimeMillis();
            SentryDiagnostics.breadcrumb("auth.polling", "ManualPolling.start", "timeout_enabled", String.valueOf(true));
        }

        // The first poll and each retry run 1.5 seconds after being scheduled.
        manualPollingAuthResultHandler.postDelayed(manualPollingAuthResultRunnable, 1500);
    }

    private void StopManualPollingAuthResult()
    {
        // Does not remove the posted runnable; the next run sees the cancel flag and stops, and
        // the start time of 0 allows a new start.
        manualPollingAuthResultCancel = true;
        manualPollingAuthResultStartTime = 0;
        SentryDiagnostics.breadcrumb("auth.polling", "ManualPolling.stop");
    }

    private static String safeUriForSentry(Uri uri) {
        if (uri == null) return "null";
        try {
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String path = uri.getPath();
            // Keeps only scheme, host and path and drops the query, so an auth code in "?code=…"
            // never reaches logs or Sentry.
            return (scheme == null ? "null" : scheme) + "://" + (host == null ? "null" : host) + (path == null ? "" : path);
        } catch (Throwable t) {
            return "error";
        }
    }

    /**
     * Implemented in the native library; SetGameVersion is called when a test build is found and
     * again just before the game starts.
     */
    private native void SetGameVersion(String Version, int BuildNumber, boolean IsBuildTestServer, int Platform);
    /**
     * Called from StartGameActivity with the hardware ID and emulator flag from AndroidOS.
     */
    private native void SetHardwareId(String HardwareId, boolean IsEmulator);
}
