package org.zaltenia.instrumentation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import net.sourceforge.cobertura.coveragedata.CoverageDataFileHandler;
import net.sourceforge.cobertura.coveragedata.ProjectData;
import net.sourceforge.cobertura.instrument.CoberturaInstrumenter.InstrumentationResult;

import org.zaltenia.launcher.Instrumenter;

/**
 * Instruments classes with Cobertura. The instrumenting instance saves the class data to the file
 * on close; the runtime instance points the instrumented classes' hits at the same file, where
 * Cobertura saves them when the JVM exits.
 */
public class CoberturaInstrumenter implements Instrumenter {
	private File file;
	private ProjectData projectData;
	private net.sourceforge.cobertura.instrument.CoberturaInstrumenter instrumenter;

	public void open(File file, boolean instrumenting) {
		if (!instrumenting) {
			System.setProperty("net.sourceforge.cobertura.datafile", file.getPath());
			return;
		}
		this.file = file;
		projectData = new ProjectData();
		instrumenter = new net.sourceforge.cobertura.instrument.CoberturaInstrumenter();
		instrumenter.setProjectData(projectData);
	}

	public byte[] instrumentClass(byte[] bytes) throws IOException {
		InstrumentationResult result = instrumenter.instrumentClass(new ByteArrayInputStream(bytes));
		// This class stays as it was: the runtime loader makes it before the context loader is set,
		// and an instrumented class can only register with Cobertura through the context loader.
		if (result == null || result.getClassName().replace('/', '.').equals(getClass().getName()))
			return bytes;
		return result.getContent();
	}

	public void close() {
		CoverageDataFileHandler.saveCoverageData(projectData, file);
	}
}
