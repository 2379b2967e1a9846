package trc.core.settings;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.jetbrains.annotations.NotNull;

import trc.core.TRCLog;

/**
 * Writes a file by first writing a sibling temp file and then moving it over the target.
 *
 * <p>A plain write that dies halfway through leaves the file half its old, half its new bytes, which for a settings file means it is unreadable and
 * everything in it is gone. Writing the whole file somewhere else and moving it into place means the old file survives untouched until the new one is
 * complete.
 *
 * <p>It is shared by the settings files and the access lists.</p>
 */
final class AtomicWrite {

	/**
	 * Throwing an IOException here abandons the save and leaves the target as it was.
	 */
	interface Content {
		void writeTo (Writer writer) throws IOException;
	}

	/**
	 * Writes {@code target} through the write-to-a-sibling-then-move dance. Failures are logged rather than thrown: that stops whatever asked for the save,
	 * but it never takes the game down.
	 */
	static void write (@NotNull Path target, @NotNull Content content, @NotNull String what) {
		// The temp file sits next to the target so the move stays on one file system; a second
		// save of the same target reuses and overwrites it.
		final Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
		try {
			// Recreate the folder in case it was deleted while the game is running.
			Files.createDirectories(target.getParent());
			// Closing the writer before the move flushes the buffer, so the moved file is always
			// complete.
			try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
				content.writeTo(writer);
			}
			try {
				// With ATOMIC_MOVE a reader sees either the whole old file or the whole new one,
				// never a mix.
				Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException | UnsupportedOperationException ignored) {
				// Still a move onto an existing file, just without the atomicity guarantee.
				Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			// The temp file is removed on failure so a half-written copy never lingers beside the
			// target.
			TRCLog.CORE.error("Could not write the {} to {}. The previous file is unchanged.", e, what, target);
			try {
				Files.deleteIfExists(tmp);
			} catch (IOException ignored) {
				// The stray .tmp is replaced by the next successful save.
			}
		}
	}

	private AtomicWrite () {}
}
