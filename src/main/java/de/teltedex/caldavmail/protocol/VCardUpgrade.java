/*
 * Converts one vCard 3.0 card to 4.0 text with ez-vcard and then proves nothing was lost by
 * re-parsing the output and comparing it with the input. prepare runs its gates in a fixed order:
 * input size and parse, version and UID, unsupported properties, fractional-second dates,
 * raw-versus-parsed property counts, LABEL pairing, write, re-parse, identity, validation, GEO
 * text and a property-by-property match. The vinnie lexer reads the raw lines separately, so the
 * code can see what ez-vcard dropped or merged. equivalent reuses the same property matcher to
 * compare two 4.0 cards.
 */
package de.teltedex.caldavmail.protocol;

import com.github.mangstadt.vinnie.VObjectProperty;
import com.github.mangstadt.vinnie.io.Context;
import com.github.mangstadt.vinnie.io.SyntaxRules;
import com.github.mangstadt.vinnie.io.VObjectDataListener;
import com.github.mangstadt.vinnie.io.VObjectPropertyValues;
import com.github.mangstadt.vinnie.io.VObjectReader;
import com.github.mangstadt.vinnie.io.Warning;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.io.ParseWarning;
import ezvcard.parameter.VCardParameters;
import ezvcard.property.BinaryProperty;
import ezvcard.property.RawProperty;
import ezvcard.property.Uid;
import ezvcard.property.VCardProperty;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Upgrades a single vCard 3.0 card to vCard 4.0 and checks that parsing the
 * output preserves every property, group, parameter, value, UID and binary.
 */
public final class VCardUpgrade {
	private VCardUpgrade() {
	}

	/**
	 * converted is empty whenever problems is non-empty; alreadyCurrent marks 4.0 input that is
	 * returned unchanged. List.copyOf makes problems immutable and rejects a null list or null
	 * elements.
	 */
	public record Preview(String converted, List<String> problems, boolean alreadyCurrent) {
		public Preview {
			problems = List.copyOf(problems);
		}
	}

	public static Preview prepare(String raw) {
		try {
			// 20_971_520 is 20 × 1024 × 1024, and the limit counts chars, not bytes.
			if (raw == null || raw.length() > 20_971_520) return blocked("invalid");
			var parseWarnings = new ArrayList<List<ParseWarning>>();
			var parsed = Ezvcard.parse(raw).warnings(parseWarnings).all();
			// Each parsed card adds one warning list, so any non-empty list blocks the card; zero
			// cards or several cards are refused too.
			if (parsed.size() != 1 || parseWarnings.stream().anyMatch(w -> !w.isEmpty())) return blocked("parse");
			var source = parsed.get(0);
			// 4.0 input is passed through with no further checks beyond a clean parse.
			if (source.getVersion() == VCardVersion.V4_0) return new Preview(raw, List.of(), true);
			// A UID is required because it is the identity compared against the re-parsed output.
			if (source.getVersion() != VCardVersion.V3_0 || source.getUid() == null
					|| source.getUid().getValue().isBlank()) return blocked("version-or-uid");

			var problems = new ArrayList<String>();
			// All unsupported names are collected before returning, so the caller sees the full
			// list at once.
			for (var property : source.getProperties()) {
				if (!property.isSupportedBy(VCardVersion.V4_0)) problems.add("unsupported:" + name(property));
			}
			if (!problems.isEmpty()) return new Preview("", problems, false);
			// Refuse date/time values with fractional seconds unless they are
			// explicitly marked as VALUE=text.
			var originalProperties = originalProperties(raw);
			for (var property : originalProperties) {
				// For example, BDAY:2020-01-02T10:11:12.5Z matches the pattern and is blocked,
				// while the same value with VALUE=text passes.
				if (Set.of("BDAY", "ANNIVERSARY", "DEATHDATE", "REV")
						.contains(property.getName().toUpperCase(Locale.ROOT))
						&& property.getValue().matches(
								"(?i)[0-9-]+T[0-9:]+[.,][0-9]+(?:Z|[+-][0-9:]+)?")
						&& property.getParameters().getMap().entrySet().stream()
								.noneMatch(e -> e.getKey() != null
										&& e.getKey().equalsIgnoreCase("VALUE")
										&& e.getValue().stream()
												.anyMatch("text"::equalsIgnoreCase)))
					return blocked("precision:" + property.getName());
			}
			// Every raw property except VERSION and LABEL must have become a parsed property.
			long expectedProperties = originalProperties.stream().filter(
					p -> !p.getName().equalsIgnoreCase("VERSION")
							&& !p.getName().equalsIgnoreCase("LABEL")).count();
			// ez-vcard merges LABEL into ADR and keeps VERSION out of the property list. For raw
			// VERSION, FN, N, UID and LABEL the expected count is 3, and any other count means a
			// raw line vanished or was split.
			if (expectedProperties != source.getProperties().size())
				return blocked("ambiguous-or-unparsed-properties");
			if (!labelsAreUnambiguous(originalProperties, source))
				return blocked("ambiguous-or-unparsed-properties");

			// Edits are made on this copy, and the final comparison uses upgraded rather than
			// source, so removing the internet type is not reported as a loss.
			var upgraded = new VCard(source);
			// Drop TYPE=internet from e-mail addresses before writing 4.0.
			for (var e : upgraded.getEmails()) {
				e.getParameters().getTypes().removeIf("internet"::equalsIgnoreCase);
			}
			// Without prodId(false) the writer would add a PRODID, an extra property that would
			// fail the count check in preservationProblem.
			var converted = Ezvcard.write(upgraded).version(VCardVersion.V4_0).prodId(false).go();
			var outputWarnings = new ArrayList<List<ParseWarning>>();
			var output = Ezvcard.parse(converted).warnings(outputWarnings).all();
			if (output.size() != 1 || outputWarnings.stream().anyMatch(w -> !w.isEmpty()))
				return blocked("output-parse");
			var target = output.get(0);
			if (target.getVersion() != VCardVersion.V4_0 || target.getUid() == null
					|| !source.getUid().getValue().equals(target.getUid().getValue())) return blocked("identity");
			// validate maps each property to its warnings; a null key means a card-level warning,
			// reported as VCARD, e.g. validation:TEL:8.
			for (var issue : target.validate(VCardVersion.V4_0)) {
				for (var warning : issue.getValue()) {
					problems.add("validation:" + (issue.getKey() == null
							? "VCARD" : name(issue.getKey())) + ":" + String.valueOf(warning.getCode()));
				}
			}
			if (!problems.isEmpty()) return new Preview("", problems, false);
			// Reject the card if any GEO coordinate changes in the output.
			if (!preservesCoordinates(originalProperties, originalProperties(converted)))
				return blocked("precision:GEO");
			var differs = preservationProblem(upgraded, target);
			return differs == null ? new Preview(converted, List.of(), false) : blocked("preservation:" + differs);
		} catch (Exception invalid) {
			return blocked("invalid");
		}
	}

	private static Preview blocked(String problem) {
		return new Preview("", List.of(problem), false);
	}

	/**
	 * Both inputs must be single, warning-free, valid 4.0 cards with the same UID. One warnings
	 * list collects the warnings from both parses.
	 */
	public static boolean equivalent(String expected, String observed) {
		try {
			var warnings = new ArrayList<List<ParseWarning>>();
			var left = Ezvcard.parse(expected).warnings(warnings).all();
			var right = Ezvcard.parse(observed).warnings(warnings).all();
			if (left.size() != 1 || right.size() != 1 || warnings.stream().anyMatch(w -> !w.isEmpty())) {
				return false;
			}
			var a = left.get(0);
			var b = right.get(0);
			if (a.getVersion() != VCardVersion.V4_0 || b.getVersion() != VCardVersion.V4_0
					|| !a.validate(VCardVersion.V4_0).isEmpty() || !b.validate(VCardVersion.V4_0).isEmpty()
					|| a.getUid() == null || b.getUid() == null || !a.getUid().getValue().equals(b.getUid().getValue())) {
				return false;
			}
			var observedProperties = new ArrayList<>(b.getProperties());
			// Each property of a claims the first unclaimed match in b, which is then removed. Two
			// identical TEL lines in a therefore need two in b, and anything left unclaimed in b
			// fails.
			for (var left_property : a.getProperties()) {
				int match = -1;
				for (int i = 0; i < observedProperties.size(); i++) {
					if (preservesProperty(left_property, observedProperties.get(i))) {
						match = i;
						break;
					}
				}
				if (match < 0) return false;
				observedProperties.remove(match);
			}
			return observedProperties.isEmpty();
		} catch (Exception invalid) {
			return false;
		}
	}

	/**
	 * Classes not listed fall back to their upper-cased simple name, e.g. Email becomes EMAIL; raw
	 * properties keep their written name.
	 */
	private static String name(VCardProperty property) {
		if (property instanceof RawProperty raw) return raw.getPropertyName();
		return switch (property.getClass().getSimpleName()) {
			case "StructuredName" -> "N";
			case "FormattedName" -> "FN";
			case "Address" -> "ADR";
			case "Telephone" -> "TEL";
			case "Timezone" -> "TZ";
			case "Birthday" -> "BDAY";
			case "Revision" -> "REV";
			case "Organization" -> "ORG";
			case "SourceDisplayText" -> "NAME";
			case "Classification" -> "CLASS";
			default -> property.getClass().getSimpleName().toUpperCase(Locale.ROOT);
		};
	}

	/**
	 * Returns null when every property is matched one-to-one. It returns "properties" on a count
	 * mismatch, or the name of the first unmatched source property.
	 */
	private static String preservationProblem(VCard source, VCard target) {
		var left = new ArrayList<>(source.getProperties());
		var right = new ArrayList<>(target.getProperties());
		if (left.size() != right.size()) return "properties";
		for (var property : left) {
			int match = -1;
			for (int i = 0; i < right.size(); i++) {
				if (preservesProperty(property, right.get(i))) {
					match = i;
					break;
				}
			}
			if (match < 0) return name(property);
			right.remove(match);
		}
		return null;
	}

	/**
	 * GEO lines are paired by position. The 3.0 form "37.5;-122.25" is split on ';', while
	 * "geo:37.5,-122.25;u=10" has the prefix and the part after ';' removed and is then split on
	 * commas. BigDecimal.compareTo treats 1.50 and 1.5 as equal; a non-numeric part throws, which
	 * prepare reports as invalid.
	 */
	private static boolean preservesCoordinates(List<VObjectProperty> source,
			List<VObjectProperty> target) {
		var left = source.stream().filter(p -> p.getName().equalsIgnoreCase("GEO")).toList();
		var right = target.stream().filter(p -> p.getName().equalsIgnoreCase("GEO")).toList();
		if (left.size() != right.size()) return false;
		for (int i = 0; i < left.size(); i++) {
			var a = left.get(i).getValue();
			var aParts = (a.regionMatches(true, 0, "geo:", 0, 4)
					? a.substring(4).split(";", 2)[0].split(",", -1)
					: a.split(";", -1));
			var bParts = right.get(i).getValue().replaceFirst("(?i)^geo:", "")
					.split(";", 2)[0].split(",", -1);
			// Only latitude, longitude and an optional third coordinate are accepted.
			if (aParts.length != bParts.length || aParts.length < 2 || aParts.length > 3) return false;
			for (int j = 0; j < aParts.length; j++) {
				if (new java.math.BigDecimal(aParts[j])
						.compareTo(new java.math.BigDecimal(bParts[j])) != 0) return false;
			}
		}
		return true;
	}

	/**
	 * Classes and groups must match. Raw properties use equals, binaries compare data, URL and
	 * content type, and other types compare copies with their parameters cleared. Uid values are
	 * skipped because the callers compare the UID themselves.
	 */
	private static boolean preservesProperty(VCardProperty a, VCardProperty b) {
		if (a.getClass() != b.getClass() || !Objects.equals(a.getGroup(), b.getGroup())) return false;
		if (a instanceof RawProperty) return a.equals(b);
		if (a instanceof BinaryProperty<?> av && b instanceof BinaryProperty<?> bv) {
			if (!Arrays.equals(av.getData(), bv.getData()) || !Objects.equals(av.getUrl(), bv.getUrl())
					|| !Objects.equals(av.getContentType(), bv.getContentType())) return false;
		} else if (!(a instanceof Uid)) {
			var ac = a.copy();
			var bc = b.copy();
			// Compare the values without parameters; parameters are compared below.
			ac.setParameters(new VCardParameters());
			bc.setParameters(new VCardParameters());
			if (!ac.equals(bc)) return false;
		}
		var ap = a.getParameters();
		var bp = b.getParameters();
		// A TYPE=pref on the first property counts as PREF=1.
		Integer pa = ap.getPref();
		// Only the first argument's TYPE=pref is translated: a source TYPE=pref with no PREF gives
		// 1, so the target must carry PREF=1.
		if (pa == null && ap.getTypes().stream().anyMatch("pref"::equalsIgnoreCase)) pa = 1;
		if (!Objects.equals(pa, bp.getPref())) return false;
		if (!types(a).equals(types(b)) || !otherParameters(a).equals(otherParameters(b))) return false;
		return true;
	}

	/**
	 * A lower-cased sorted set, so case, order and duplicate TYPE values do not count as
	 * differences.
	 */
	private static Set<String> types(VCardProperty property) {
		var result = new TreeSet<String>();
		for (var type : property.getParameters().getTypes()) {
			// TYPE=PREF and PREF=1 are two representations of one preference.
			if (!type.equalsIgnoreCase("pref")) result.add(type.toLowerCase(Locale.ROOT));
		}
		return result;
	}

	/**
	 * PREF and TYPE are checked separately; VALUE, ENCODING and CHARSET are left out of this
	 * comparison. Keys are upper-cased, but value order still matters.
	 */
	private static Map<String, List<String>> otherParameters(VCardProperty property) {
		var result = new TreeMap<String, List<String>>();
		property.getParameters().asMap().forEach((key, value) -> {
			if (!Set.of("TYPE", "PREF", "VALUE", "ENCODING", "CHARSET").contains(key.toUpperCase(Locale.ROOT))) {
				result.put(key.toUpperCase(Locale.ROOT), List.copyOf(value));
			}
		});
		return result;
	}

	/**
	 * The lexer reports properties as written, before ez-vcard interprets them. Unwritten syntax
	 * follows the 3.0 style, and lexer warnings are ignored here.
	 */
	private static List<VObjectProperty> originalProperties(String raw) throws Exception {
		var result = new ArrayList<VObjectProperty>();
		var rules = SyntaxRules.vcard();
		rules.setDefaultSyntaxStyle(VCardVersion.V3_0.getSyntaxStyle());
		try (var reader = new VObjectReader(new StringReader(raw), rules)) {
			reader.parse(new VObjectDataListener() {
				@Override public void onComponentBegin(String name, Context context) {}
				@Override public void onComponentEnd(String name, Context context) {}
				@Override public void onVersion(String version, Context context) {}
				@Override public void onWarning(Warning warning, VObjectProperty property,
						Exception exception, Context context) {}
				@Override public void onProperty(VObjectProperty property, Context context) {
					// Keep only the direct properties of the VCARD component.
					if (context.getParentComponents().equals(List.of("VCARD"))) result.add(property);
				}
			});
		}
		return result;
	}

	/**
	 * Each LABEL must match exactly one ADR, and no two LABELs may claim the same ADR. The parsed
	 * address at that raw ADR index must carry the same label text, which assumes the parsed
	 * addresses keep the raw order.
	 */
	private static boolean labelsAreUnambiguous(List<VObjectProperty> raw, VCard parsed) {
		var addresses = raw.stream().filter(p -> p.getName().equalsIgnoreCase("ADR")).toList();
		var used = new HashSet<Integer>();
		for (var label : raw) {
			if (!label.getName().equalsIgnoreCase("LABEL")) continue;
			// Only TYPE parameters are allowed on a LABEL.
			for (var parameter : label.getParameters().getMap().keySet()) {
				if (!parameter.equalsIgnoreCase("TYPE")) return false;
			}
			var matches = new ArrayList<Integer>();
			var labelTypes = rawTypes(label);
			for (int i = 0; i < addresses.size(); i++) {
				var address = addresses.get(i);
				// A LABEL without a group can match an ADR in any group.
				boolean group = label.getGroup() == null || label.getGroup().isBlank()
						|| label.getGroup().equalsIgnoreCase(Objects.toString(address.getGroup(), ""));
				// LABEL;TYPE=work,pref matches ADR;TYPE=WORK,HOME because {work} is a subset of
				// {home, work}; pref is ignored.
				if (group && rawTypes(address).containsAll(labelTypes)) matches.add(i);
			}
			if (matches.size() != 1 || !used.add(matches.get(0))) return false;
			if (parsed.getAddresses().size() != addresses.size()) return false;
			var label_address = parsed.getAddresses().get(matches.get(0));
			// Escapes are undone and CRLF is turned into LF on both sides, so line-break style
			// alone never fails the match.
			var expected = VObjectPropertyValues.unescape(label.getValue()).replace("\r\n", "\n");
			if (label_address.getLabel() == null || !label_address.getLabel()
					.replace("\r\n", "\n").equals(expected)) return false;
		}
		return true;
	}

	private static Set<String> rawTypes(VObjectProperty property) {
		var result = new TreeSet<String>();
		property.getParameters().getMap().forEach((key, values) -> {
			if (key.equalsIgnoreCase("TYPE")) {
				for (var value : values) {
					// Comma-joined values are split, so TYPE=home,work gives {home, work}.
					for (var token : value.split(",")) {
						if (!token.equalsIgnoreCase("pref")) result.add(token.toLowerCase(Locale.ROOT));
					}
				}
			}
		});
		return result;
	}
}
