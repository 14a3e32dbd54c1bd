/*
 * Background job that moves the contents of one or more source directories into destination
 * directories, reporting progress as IndexedJob events tagged with this job's tag. doWork first
 * counts the files to move across all MoveData entries, then walks each source tree, copying every
 * file in 4096-byte chunks and deleting the original after a successful copy. totalFiles and
 * filesMoved are shared between the walk and publishProgress, which sends their current values.
 */
package com.evdetor.mobile.lib.jobs;

import android.os.Parcel;
import android.os.Parcelable;

import app.jobs2.IndexedJob;
import logging.Logger2;

import com.evdetor.mobile.core.async.jobs.RWAsyncJob;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class MoveAllFilesJob extends RWAsyncJob {
    private List<MoveData> moves;

    private int totalFiles, filesMoved;

    public MoveAllFilesJob(List<MoveData> moves) {
        this.moves = moves;
    }

    /**
     * Parcelable description of one move. deleteSource decides whether files directly inside
     * source are moved and whether source itself is deleted afterwards.
     */
    public static class MoveData implements Parcelable {
        File source;
        File destination;
        boolean deleteSource;

        public static final Creator<MoveData> CREATOR
                = new Creator<MoveData>() {
            public MoveData createFromParcel(Parcel source) {
                return new MoveData(source);
            }
            public MoveData[] newArray(int size) {
                return new MoveData[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written as two paths and an int flag; the Parcel constructor must read them in this
            // same order.
            dest.writeString(source.getPath());
            dest.writeString(destination.getPath());
            dest.writeInt(deleteSource ? 1 : 0);
        }

        public MoveData(File source, File destination, boolean deleteSource) {
            this.source = source;
            this.destination = destination;
            this.deleteSource = deleteSource;
        }

        private MoveData(Parcel in){
            this.source =  new File(in.readString());
            this.destination = new File(in.readString());
            this.deleteSource = in.readInt() == 1;
        }
    }

    /**
     * Counts regular files below start for the progress total. With includeDirs true, files
     * directly in start are skipped and only subdirectories count; nested calls always pass false,
     * so every deeper file is counted. Returns 0 when start cannot be listed.
     */
    private int countFiles(File start, boolean includeDirs){
        File[] children = start.listFiles();
        int count = 0;
        if(children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    count += countFiles(child, false);
                } else if (child.isFile() && !includeDirs) {
                    count++;
                }
            }

            Logger2.d("Found %d files in %s", count, start.getAbsolutePath());
        }
        return count;
    }

    /**
     * With forCopy true, files directly in source stay put and only subdirectories are moved;
     * recursion always passes false, so whole subtrees move. A directory is deleted after its
     * contents move, which succeeds only once it is empty, so a directory that still holds a
     * failed copy remains.
     */
    private void moveFiles(File source, File destination, boolean forCopy){
        File[] children = source.listFiles();
        if(children == null)
            return;
        for(File child : children){
            if(child.isDirectory()) {
                File newChild = new File(destination, child.getName());
                newChild.mkdir();
                Logger2.d("Moving directory: %s to %s", child.getAbsolutePath(), newChild.getAbsolutePath());
                moveFiles(child, newChild, false);
                child.delete();
            }
            else{
                if(forCopy)
                    continue;
                File newChild = new File(destination, child.getName());
                Logger2.d("Moving file: %s to %s", child.getAbsolutePath(), newChild.getAbsolutePath());
                byte[] buffer = new byte[4096];
                boolean isError = false;
                try (FileInputStream is = new FileInputStream(child);
                     FileOutputStream os = new FileOutputStream(newChild)) {
                    int rr;
                    // read returns -1 at the end of the stream, which ends the loop.
                    while( (rr = is.read(buffer)) > 0){
                        os.write(buffer, 0, rr);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    isError = true;
                }
                // Counts the file even when its copy failed, and reports on every fifth file, for
                // example after files 5, 10 and 15.
                if(++filesMoved % 5 == 0){
                    publishProgress();
                }
                // The source file is deleted only after an error-free copy, so a failed file stays
                // where it was.
                if(!isError)
                    child.delete();
            }
        }
    }

    @Override
    public void doWork() {
        // Publishes -1 for both counts before counting starts, then 0 of the counted total before
        // the first file moves.
        this.totalFiles = this.filesMoved = -1;
        publishProgress();

        totalFiles = 0;
        for(MoveData i: moves){
            totalFiles += countFiles(i.source, !i.deleteSource);
        }
        filesMoved = 0;

        publishProgress();

        for(MoveData i: moves){
            // mkdirs creates the destination and any missing parents before files are copied into
            // it.
            i.destination.mkdirs();
            moveFiles(i.source, i.destination, !i.deleteSource);
            if(i.deleteSource){
                // The source directory itself is removed only for deleting moves, and only if
                // nothing was left inside it.
                i.source.delete();
            }
        }
    }

    private void publishProgress(){
        new IndexedJob(totalFiles, filesMoved).setTag(getTag()).enqueue();
    }
}
