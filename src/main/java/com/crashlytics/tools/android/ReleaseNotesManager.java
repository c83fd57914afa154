/*
 * Downloads release notes to a temporary file, then commits them over the previous copy and
 * compares SHA-1 hashes to decide whether users should be told about new notes. Subclasses supply
 * the URL, the built-in path and a persisted update flag. downloadReleaseNotes must run before
 * commitDownloadedReleaseNotes, which fails without the temporary file.
 */
package com.crashlytics.tools.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

public abstract class ReleaseNotesManager {
  public static final String HAS_UPDATED_RELEASE_NOTES_KEY = "com.crashlytics.tools.ide.Ide.HAS_UPDATED_RELEASE_NOTES";
  public static final String HAS_UPDATED_RELEASE_NOTES_DEFAULT = "false";

  private static final String RELEASE_NOTES_FILE_NAME      = "release_notes.html";
  private static final String RELEASE_NOTES_FILE_NAME_TMP  = RELEASE_NOTES_FILE_NAME + ".dl";

  private File _releaseNotesDir;

  public ReleaseNotesManager(File dataDir)
  {
      super();

      // Every file this class touches lives in this directory under the given data directory.
      this._releaseNotesDir = new File(dataDir, ".release_notes");

      if(!this._releaseNotesDir.exists())
      {
          this._releaseNotesDir.mkdirs();
      }
  }

  protected File getReleaseNotesDir()
  {
    return this._releaseNotesDir;
  }

  public abstract String getReleaseNotesUrl();
  public abstract String getBuiltInReleaseNotesPath();

  public abstract boolean hasReleaseNotesUpdate();
  public abstract void    setHasReleaseNotesUpdate(boolean hasUpdate);

  public boolean downloadReleaseNotes() {
      String releaseNotesUrl = getReleaseNotesUrl();
      File   destFile        = this.getReleaseNotesFileTemp();

      DeveloperTools.logD("Downloading release notes from " + releaseNotesUrl + " to " + destFile.getAbsolutePath());

      boolean success = true;

      try {
        success = DeveloperTools.getWebApi().downloadFile(new URL(releaseNotesUrl), destFile);
      } catch (IOException e) {
        DeveloperTools.logW("Failed to download release notes.", e);

        // Removes a partial download so a later commit cannot pick it up.
        destFile.delete();

        return false;
      }
      
      if (!success) {
        DeveloperTools.logW("Failed to download release notes.", null);
        
        destFile.delete();
      }

      return success;
  }

  public File getReleaseNotesFile()
  {
      return new File(this._releaseNotesDir, RELEASE_NOTES_FILE_NAME);
  }

  public File getReleaseNotesFileTemp()
  {
      return new File(this._releaseNotesDir, RELEASE_NOTES_FILE_NAME_TMP);
  }

  public boolean commitDownloadedReleaseNotes() throws ReleaseNotesCommitException {
      boolean shouldUpdate = true;
      boolean success      = true;

      File oldReleaseNotes = this.getReleaseNotesFile();
      File newReleaseNotes = this.getReleaseNotesFileTemp();

      String newSha = null;
      String oldSha = null;

      // Hashes are computed only when both files exist; if either file is missing or reading
      // fails, the hashes stay null and the notes count as changed.
      if (oldReleaseNotes.exists() && newReleaseNotes.exists()) {
          try {
            byte[] oldBytes = FileUtils.readFileToByteArray(oldReleaseNotes);
            byte[] newBytes = FileUtils.readFileToByteArray(newReleaseNotes);

            oldSha = DigestUtils.shaHex(oldBytes);
            newSha = DigestUtils.shaHex(newBytes);
          } catch (IOException e) {
            e.printStackTrace();
          }
      }

      // Identical notes skip notification only when no earlier update is still pending; for
      // example, a pending flag of true keeps shouldUpdate true even for identical bytes.
      if (!hasReleaseNotesUpdate() && oldSha != null && newSha != null && oldSha.equals(newSha)) {
        shouldUpdate = false;
      }

      if (newReleaseNotes.exists()) {
          // The &= operator always evaluates its right side, so the rename is attempted even when
          // deleting the old file failed, and a missing old file counts as deleted.
          success &= oldReleaseNotes.delete() || !oldReleaseNotes.exists();
          success &= newReleaseNotes.renameTo(oldReleaseNotes);
      } else {
        // Having no downloaded file to commit counts as a failure and throws below.
        success = false;
      }

      if (!success) {
          throw new ReleaseNotesCommitException();
      }

      // The flag is saved only after a successful commit, so an exception leaves it unchanged.
      this.setHasReleaseNotesUpdate(shouldUpdate);

      return shouldUpdate;
  }

  public InputStream getReleaseNotesInput() throws IOException
  {
      return new FileInputStream(this.getReleaseNotesFile());
  }

  public static class ReleaseNotesCommitException extends RuntimeException {
      private static final long serialVersionUID = 8368676710690552969L;
  }
}
