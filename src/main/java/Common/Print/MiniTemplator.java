package Common.Print;

import java.io.IOException;

/**
 * Fills an HTML template (see MiniTemplatorParser for the syntax). Set the variables, then call
 * addBlock for each instance of a block: the instance takes the variable values of that moment and
 * the instances of its nested blocks added since its previous instance. generateOutput writes the
 * main block with the instances of its blocks; a block never added writes nothing.
 */
public class MiniTemplator {

	/** Where the template comes from. */
	public static class TemplateSpecification {
		/** The template itself. */
		public String templateText;
	}

	private final MiniTemplatorParser parser;
	private final String[] varValues;
	/** Output of the instances of each block not yet taken up by its enclosing block. */
	private final StringBuilder[] blockOutput;

	/**
	 * @throws IOException when the specification holds no template text
	 */
	public MiniTemplator(TemplateSpecification templateSpec) throws IOException {
		if (templateSpec == null || templateSpec.templateText == null)
			throw new IOException("No template text given");
		parser = new MiniTemplatorParser(templateSpec.templateText);
		varValues = new String[parser.getVariableCount()];
		blockOutput = new StringBuilder[parser.getBlockCount()];
		reset();
	}

	public MiniTemplatorParser getParser() {
		return parser;
	}

	/**
	 * Clears all variable values and block instances.
	 */
	public void reset() {
		for (int i = 0; i < varValues.length; i++)
			varValues[i] = "";
		for (int i = 0; i < blockOutput.length; i++)
			blockOutput[i] = new StringBuilder();
	}

	/**
	 * Sets a variable; a variable the template does not use is ignored. A null value is written as
	 * empty text.
	 */
	public void setVariableOpt(String variableName, String variableValue) {
		int varNo = parser.lookupVariableName(variableName);
		if (varNo >= 0)
			varValues[varNo] = variableValue == null ? "" : variableValue;
	}

	/**
	 * Adds an instance of the block; a block the template does not have is ignored.
	 */
	public void addBlockOpt(String blockName) {
		int blockNo = parser.lookupBlockName(blockName);
		if (blockNo > 0)
			blockOutput[blockNo].append(generateBlock(blockNo));
	}

	public String generateOutput() {
		return generateBlock(0);
	}

	private String generateBlock(int blockNo) {
		StringBuilder out = new StringBuilder();
		for (MiniTemplatorParser.Item item : parser.getBlock(blockNo).items) {
			if (item.text != null) {
				out.append(item.text);
			} else if (item.varNo >= 0) {
				out.append(varValues[item.varNo]);
			} else {
				out.append(blockOutput[item.blockNo]);
				blockOutput[item.blockNo] = new StringBuilder();
			}
		}
		return out.toString();
	}
}
