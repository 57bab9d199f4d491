/*
 * Stand-in for one SFTP session of the MFT client: its status listener, its pause and closed
 * state, the status of its copy in progress, and the commands queued on it. Copies and commands
 * run on the manager's worker thread.
 */
package com.opentext.mft.sshclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SSHsftp {

    private static final int CHUNK_SIZE = 64 * 1024;

    private final Manager manager;

    private final int sessionId;

    volatile StatusListener listener;

    volatile ClientStatus status;

    private boolean paused;

    private boolean closed;

    SSHsftp(Manager manager, int sessionId) {
        this.manager = manager;
        this.sessionId = sessionId;
        this.status = newStatus(-1, sessionId);
    }

    /** Runs the command on the worker thread; command 12 removes the staged file m_strFile. */
    public void addCmdToQueue(SFTPCommand command) {
        manager.submit(() -> {
            ClientStatus cs = newStatus(command.m_iCommand, sessionId);
            if (command.m_iCommand == 12 && manager.staged(command.m_strFile).delete()) {
                cs.m_iStatus = 3;
            } else {
                cs.m_iStatus = 4;
                cs.m_strMessage = command.m_iCommand == 12 ? "Cannot remove staged file " + command.m_strFile
                        : "Unsupported command " + command.m_iCommand;
            }
            report(cs);
        });
    }

    /**
     * Copies the file chunk by chunk, holding before each chunk while the session is paused, and
     * reports status 3 when done, or 4 with minor status 2 when the copy fails. A completed file is
     * not copied again; a copy stopped by closing the session reports nothing.
     */
    void copy(Manager.RegisteredFile file) {
        if (file.done || isClosed()) {
            return;
        }
        File from = file.upload ? new File(file.source) : manager.staged(file.source);
        File to = file.upload ? manager.staged(file.destination) : new File(file.destination);
        ClientStatus cs = newStatus(file.upload ? 1 : 0, sessionId);
        cs.m_strSourceFileName = file.upload ? file.source : from.getParent() + "/" + file.source;
        cs.m_strDestinationFileName = file.destination;
        long length = from.length();
        status = cs;
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] chunk = new byte[CHUNK_SIZE];
            while (awaitGo()) {
                int count = in.read(chunk);
                if (count < 0) {
                    file.done = true;
                    break;
                }
                out.write(chunk, 0, count);
                cs.m_lBytesTransferred += count;
                cs.m_iPerCentComplete = (int) (100 * cs.m_lBytesTransferred / Math.max(length, 1));
            }
        } catch (IOException ex) {
            cs.m_iStatus = 4;
            cs.m_iMinorStatus = 2;
            cs.m_strMessage = ex.getMessage();
        } finally {
            status = newStatus(-1, sessionId);
        }
        if (file.done) {
            cs.m_iStatus = 3;
            cs.m_iPerCentComplete = 100;
        }
        if (cs.m_iStatus != 0) {
            report(cs);
        }
    }

    synchronized void setPaused(boolean paused) {
        this.paused = paused;
        notifyAll();
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }

    private synchronized boolean isClosed() {
        return closed;
    }

    /** @return false when the session was closed or the worker ended while held */
    private synchronized boolean awaitGo() {
        try {
            while (paused && !closed) {
                wait();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        }
        return !closed;
    }

    private void report(ClientStatus cs) {
        StatusListener statusListener = listener;
        if (statusListener != null && !isClosed()) {
            statusListener.statusAvailable(cs);
        }
    }

    static ClientStatus newStatus(int operation, int sessionId) {
        ClientStatus cs = new ClientStatus();
        cs.m_iCurrentOperation = operation;
        cs.m_iSessionID = sessionId;
        return cs;
    }
}
