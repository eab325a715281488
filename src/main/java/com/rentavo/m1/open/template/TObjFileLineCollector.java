/*
 * Lets templates open a file as a FileLineCollection and later close it, through the keys
 * getInputFile and close. The two methods share the fdc field, so close acts on the collection
 * opened by the most recent getInputFile call. The handler map also persists between calls.
 */
package com.rentavo.m1.open.template;

import com.rentavo.m1vela.csv.FileDataCollection;
import com.rentavo.m1vela.csv.FileLineCollection;
import com.rentavo.m1vela.ftl.MapForHashModel;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * open m1 용 FileLineCollection Object 처리용 Freemarker Template Object Class
 *
 */
public class TObjFileLineCollector implements TemplateHashModel {

	FileDataCollection fdc = null;
	/**
	 * Handler map passed to each new FileLineCollection. It starts empty and is replaced only when
	 * getInputFile receives a hash as its second argument, so a later call without one reuses the
	 * previous handler.
	 */
	Map handler = new HashMap(5);;

	TemplateMethodModelEx getInputFile = new TemplateMethodModelEx() {		// getInputFile(filePath, handler) 호출시

		@Override
		public Object exec(List args) throws TemplateModelException {
			String filePath = "";
			File input_file = null;

			if (args.size() < 1)
				throw new TemplateModelException("Please Input 1 params: 1st FilePath");

			if (args.get(0) instanceof SimpleScalar) {
				filePath = args.get(0).toString();

				input_file = new File(filePath);

				if (args.size() > 1) {
					// A second argument that is not a TemplateHashModelEx is silently ignored.
					if (args.get(1) instanceof TemplateHashModelEx) {
						handler = new MapForHashModel((TemplateHashModelEx)args.get(1));
					}
				}

				// Each call creates and opens a new collection and overwrites fdc; a collection
				// opened earlier is not closed here.
				fdc = new FileLineCollection(handler);
				fdc.open(input_file);

				return fdc;
			}

			throw new TemplateModelException("1st Param Must be String data");
		}
	};

	TemplateMethodModelEx close = new TemplateMethodModelEx() {
		@Override
		public Object exec(List args) throws TemplateModelException {

			// Calling close before any getInputFile fails with a template error; otherwise it
			// returns whatever FileDataCollection.close() returns.
			if (fdc == null)
				throw new TemplateModelException("TObjFileLineCollector need to init");

			return fdc.close();
		}
	};

	public TemplateModel get(String name) throws TemplateModelException {
		if (name.equals("getInputFile"))
			return getInputFile;

		if (name.equals("close"))
			return close;

		return null;
	}

	public boolean isEmpty() throws TemplateModelException {
		return false;
	}

	static public TemplateModel newInstance() {
		return new TObjFileLineCollector();
	}
}
