/*
 * MiniTemplator is built from template text and checked for variable substitution, repeated
 * blocks, nested blocks, the block names its parser reports, and the refusal of a block that is
 * never closed.
 */
package Common.Print;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MiniTemplatorTest {

	/**
	 * Builds a templator from template text alone, through a TemplateSpecification with only
	 * templateText set.
	 */
	private static MiniTemplator templator(String text) throws Exception {
		MiniTemplator.TemplateSpecification spec = new MiniTemplator.TemplateSpecification();
		spec.templateText = text;
		return new MiniTemplator(spec);
	}

	@Test
	public void fillsVariablesAndRepeatsBlocks() throws Exception {
		MiniTemplator t = templator(
				"<h1>${Title}</h1>\n"
				+ "<table>\n"
				+ "<!-- $BeginBlock Lines -->\n"
				+ "<tr><td>${Name}</td><td>${qty}</td></tr>\n"
				+ "<!-- $EndBlock Lines -->\n"
				+ "</table>");
		// Variable names match regardless of case: "title" fills ${Title} and "Qty" fills ${qty}.
		// The Opt setter quietly ignores "Unknown", which is absent from the template.
		t.setVariableOpt("title", "Order 7");
		t.setVariableOpt("Unknown", "ignored");
		t.setVariableOpt("Name", "Tea");
		t.setVariableOpt("Qty", "2");
		// addBlockOpt copies the block with the values current at that moment, so the next
		// setVariableOpt calls only affect the following copy.
		t.addBlockOpt("Lines");
		t.setVariableOpt("Name", "Milk & honey");
		// A null value prints as an empty cell, as the second row shows, and "&" passes through
		// without escaping.
		t.setVariableOpt("Qty", null);
		// Block names also match regardless of case, and addBlockOpt on a block that does not
		// exist does nothing.
		t.addBlockOpt("LINES");
		t.addBlockOpt("NoSuchBlock");

		assertEquals("<h1>Order 7</h1>\n<table>\n"
				+ "<tr><td>Tea</td><td>2</td></tr>\n"
				+ "<tr><td>Milk & honey</td><td></td></tr>\n"
				+ "</table>", t.generateOutput());
	}

	@Test
	public void nestedBlocksGoIntoTheirOwnOuterInstance() throws Exception {
		MiniTemplator t = templator("<!-- $BeginBlock Doc -->[${No}:"
				+ "<!-- $BeginBlock Line -->(${Item})<!-- $EndBlock Line -->]<!-- $EndBlock -->"
				+ "<!-- $BeginBlock Empty -->never<!-- $EndBlock Empty -->");
		// Line copies added before a Doc belong to that Doc copy, so the second Doc renders as
		// "[2:]". Empty is never added and contributes nothing, and the unnamed $EndBlock closes
		// Doc.
		t.setVariableOpt("Item", "a");
		t.addBlockOpt("Line");
		t.setVariableOpt("Item", "b");
		t.addBlockOpt("Line");
		t.setVariableOpt("No", "1");
		t.addBlockOpt("Doc");
		t.setVariableOpt("No", "2");
		t.addBlockOpt("Doc");

		assertEquals("[1:(a)(b)][2:]", t.generateOutput());

		// ReportBuilder asks the data context for each named block, so the main block is not listed.
		List<String> names = new ArrayList<String>();
		for (MiniTemplatorParser.BlockTabRec rec : t.getParser().getBlockNames())
			names.add(rec.blockName);
		assertEquals("[Doc, Line, Empty]", names.toString());
	}

	@Test(expected = MiniTemplatorParser.TemplateSyntaxException.class)
	public void blockWithoutEndIsRefused() throws Exception {
		// Without a $EndBlock, the constructor throws TemplateSyntaxException.
		templator("<!-- $BeginBlock Lines -->${Name}");
	}
}
