package Common.Print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses a MiniTemplator template into blocks and variable references.
 *
 * Syntax:
 * <ul>
 * <li>a variable is written ${name};</li>
 * <li>a block starts with &lt;!-- $BeginBlock name --&gt; and ends with &lt;!-- $EndBlock name --&gt;
 * (the name after $EndBlock may be left out). Blocks may nest.</li>
 * </ul>
 * A line holding nothing but a block command is dropped with its line break. Names ignore case.
 * Block 0 is the main block, the whole template.
 */
public class MiniTemplatorParser {

	/** One block of the template. */
	public static class BlockTabRec {
		/** Name as written in the template; null for the main block. */
		public String blockName;
		public int blockNo;
		/** Number of the enclosing block, -1 for the main block. */
		public int parentBlockNo;
		/** Contents of the block in template order. */
		final List<Item> items = new ArrayList<Item>();
	}

	/** A piece of block contents: literal text, a variable reference or a nested block. */
	static class Item {
		final String text;
		final int varNo;
		final int blockNo;

		Item(String text, int varNo, int blockNo) {
			this.text = text;
			this.varNo = varNo;
			this.blockNo = blockNo;
		}
	}

	private static final String BEGIN_BLOCK = "$beginblock";
	private static final String END_BLOCK = "$endblock";

	private final String templateText;
	private final List<BlockTabRec> blocks = new ArrayList<BlockTabRec>();
	private final List<String> varNames = new ArrayList<String>();
	private final Map<String, Integer> varNoByName = new HashMap<String, Integer>();
	private final Map<String, Integer> blockNoByName = new HashMap<String, Integer>();

	public MiniTemplatorParser(String templateText) {
		this.templateText = templateText == null ? "" : templateText;
		parse();
	}

	/**
	 * The named blocks in template order, without the main block.
	 */
	public List<BlockTabRec> getBlockNames() {
		return blocks.subList(1, blocks.size());
	}

	/** Number of the block, or -1 when the template has no such block. */
	public int lookupBlockName(String blockName) {
		Integer no = blockNoByName.get(blockName.toLowerCase(Locale.ROOT));
		return no == null ? -1 : no;
	}

	/** Number of the variable, or -1 when the template does not use it. */
	public int lookupVariableName(String varName) {
		Integer no = varNoByName.get(varName.toLowerCase(Locale.ROOT));
		return no == null ? -1 : no;
	}

	int getVariableCount() {
		return varNames.size();
	}

	int getBlockCount() {
		return blocks.size();
	}

	BlockTabRec getBlock(int blockNo) {
		return blocks.get(blockNo);
	}

	private void parse() {
		BlockTabRec main = newBlock(null, -1);
		List<BlockTabRec> open = new ArrayList<BlockTabRec>();
		open.add(main);

		int pos = 0;
		int textStart = 0;
		int len = templateText.length();
		while (pos < len) {
			char c = templateText.charAt(pos);
			if (c == '$' && pos + 1 < len && templateText.charAt(pos + 1) == '{') {
				int end = templateText.indexOf('}', pos + 2);
				String name = end < 0 ? null : templateText.substring(pos + 2, end).trim();
				if (name == null || name.length() == 0 || containsWhitespace(name)) {
					pos++;
					continue;
				}
				BlockTabRec current = open.get(open.size() - 1);
				addText(current, textStart, pos);
				current.items.add(new Item(null, registerVariable(name), -1));
				pos = end + 1;
				textStart = pos;
			} else if (c == '<' && templateText.startsWith("<!--", pos)) {
				int end = templateText.indexOf("-->", pos + 4);
				if (end < 0)
					break;
				String[] words = templateText.substring(pos + 4, end).trim().split("\\s+");
				String command = words[0].toLowerCase(Locale.ROOT);
				if (!command.equals(BEGIN_BLOCK) && !command.equals(END_BLOCK)) {
					pos = end + 3;
					continue;
				}
				// A command alone on its line takes the whole line with it.
				int cutStart = pos;
				int cutEnd = end + 3;
				int lineStart = lineStart(pos);
				int lineEnd = lineEnd(cutEnd);
				if (lineStart >= 0 && lineEnd >= 0) {
					cutStart = lineStart;
					cutEnd = lineEnd;
				}
				BlockTabRec current = open.get(open.size() - 1);
				addText(current, textStart, Math.max(textStart, cutStart));
				if (command.equals(BEGIN_BLOCK)) {
					if (words.length < 2)
						throw new TemplateSyntaxException("$BeginBlock without a block name at offset " + pos);
					if (lookupBlockName(words[1]) >= 0)
						throw new TemplateSyntaxException("Block \"" + words[1] + "\" is defined twice");
					BlockTabRec block = newBlock(words[1], current.blockNo);
					current.items.add(new Item(null, -1, block.blockNo));
					open.add(block);
				} else {
					if (open.size() == 1)
						throw new TemplateSyntaxException("$EndBlock without $BeginBlock at offset " + pos);
					if (words.length >= 2 && !words[1].equalsIgnoreCase(current.blockName))
						throw new TemplateSyntaxException("$EndBlock " + words[1] + " closes block " + current.blockName);
					open.remove(open.size() - 1);
				}
				pos = cutEnd;
				textStart = pos;
			} else {
				pos++;
			}
		}
		if (open.size() > 1)
			throw new TemplateSyntaxException("Block \"" + open.get(open.size() - 1).blockName + "\" has no $EndBlock");
		addText(open.get(0), textStart, len);
	}

	private static boolean containsWhitespace(String s) {
		for (int i = 0; i < s.length(); i++)
			if (Character.isWhitespace(s.charAt(i)))
				return true;
		return false;
	}

	/** Start of the line when only blanks precede pos on it, else -1. */
	private int lineStart(int pos) {
		int p = pos;
		while (p > 0) {
			char c = templateText.charAt(p - 1);
			if (c == '\n' || c == '\r')
				return p;
			if (c != ' ' && c != '\t')
				return -1;
			p--;
		}
		return 0;
	}

	/** Position after the line break when only blanks follow pos on its line, else -1. */
	private int lineEnd(int pos) {
		int p = pos;
		int len = templateText.length();
		while (p < len) {
			char c = templateText.charAt(p);
			if (c == '\r')
				return (p + 1 < len && templateText.charAt(p + 1) == '\n') ? p + 2 : p + 1;
			if (c == '\n')
				return p + 1;
			if (c != ' ' && c != '\t')
				return -1;
			p++;
		}
		return len;
	}

	private void addText(BlockTabRec block, int from, int to) {
		if (to > from)
			block.items.add(new Item(templateText.substring(from, to), -1, -1));
	}

	private BlockTabRec newBlock(String name, int parentBlockNo) {
		BlockTabRec block = new BlockTabRec();
		block.blockName = name;
		block.blockNo = blocks.size();
		block.parentBlockNo = parentBlockNo;
		blocks.add(block);
		if (name != null)
			blockNoByName.put(name.toLowerCase(Locale.ROOT), block.blockNo);
		return block;
	}

	private int registerVariable(String name) {
		int no = lookupVariableName(name);
		if (no < 0) {
			no = varNames.size();
			varNames.add(name);
			varNoByName.put(name.toLowerCase(Locale.ROOT), no);
		}
		return no;
	}

	/** The template text does not follow the syntax. */
	public static class TemplateSyntaxException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public TemplateSyntaxException(String message) {
			super(message);
		}
	}
}
