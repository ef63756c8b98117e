package com.belbevo.jardyfifo;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;

/**
 * Stand-in for the maker's single-instance check that ships beside the jar in a game (not served
 * by any registry). The lobby shows that it runs by holding an exclusive lock on the file named
 * after the instance in java.io.tmpdir; this check tries that lock and lets it go at once.
 */
public class CallBackMethod {
	/** 1 when another process (or another holder in this one) has the single instance name, else 0. */
	public int GamezoneCheckIsExist(String name) {
		File file = new File(System.getProperty("java.io.tmpdir"), name);
		try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
			FileLock lock = channel.tryLock();
			if (lock == null)
				return 1;
			lock.release();
			return 0;
		} catch (OverlappingFileLockException e) {
			return 1;
		} catch (IOException e) {
			return 0;
		}
	}
}
