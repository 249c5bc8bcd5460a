/*
 * Holds the prompt pieces for one AI request and assembles them into the strings a client sends.
 * Ordered translation and chat context maps are capped at ten entries each, and the eldest entry
 * is dropped when a new one would exceed the cap. Per-segment state is set before a request and
 * reset by clearCurrentTranslationContext: the source and target segments, a fuzzy TM match, an
 * assembled draft and the user prompt. getInstructionPrompt picks the fuzzy-correction,
 * assembled-correction or user prompt, in that order. getTranslationContext and getChatContext
 * build the context text and substitute the language and segment wildcards.
 */
package translator.ai;

import java.util.LinkedHashMap;
import java.util.Map;

import translator.AppPreferences;
import translator.LanguageCodes;
import translator.Project;

/**
 * At translation time, the general context prompt is instructing the AI to translate from source language to target language.
 * An 'instruction' prompt comprises a set of instructions / requests the user may have
 * regarding this particular text. When used, it will replace the standard translation context.
 */
public class Context {
	/**
	 * Separator written before the user prompt in getTranslationContext; its two leading newlines
	 * set the user text apart from the preceding instruction.
	 */
	public static String USER_CONTEXT = "\n\nHere is the context for translation:\n\n";
	
	private String generalContext;
	private String instruction;
	private String userContext;
	/**
	 * Keys are label prompts such as SEGMENT_PROMPT_PRECEDING or TERMS_PROMPT, and values are the
	 * data that follows them. Insertion order is the order in which they are written into the
	 * translation context.
	 */
	private LinkedHashMap<String, String> contextsTranslation;
	/**
	 * Cap read by removeEldestEntry and addTranslationContext; with 10, an eleventh distinct key
	 * evicts the head entry.
	 */
	private int maxTranslationContextsSize = 10;
	/**
	 * Keys are user messages and values the AI replies; DeepSeekAPI treats keys starting with '#'
	 * as reply-only entries that have no user message.
	 */
	private LinkedHashMap<String, String> contextsChat;
	private int maxChatContextsSize = 10;
	private String sourceSegment;
	private String targetSegment;
	private String sourceSegmentTM;
	private String targetSegmentTM;
	private String targetSegmentAA; // assembled, draft-like machine translation of the source segment against TM segments
	/**
	 * Set by setUserContext when the user prompt contains a '{', and cleared with the rest of the
	 * per-segment state.
	 */
	private boolean userInstruction;
	private boolean fuzzyMatchCorrection;
	private boolean assembledTranslationCorrection; // correction of AI assembled (from multiple TM segments) translated text
	private boolean projectContext;
	private Project project;

	/**
	 * The general context and instruction are copied from AppPreferences only here. Later
	 * preference changes reach this object only through setGeneralContext and setIntruction.
	 */
	public Context() {
		generalContext = AppPreferences.chatGPTPromptSystem;
		instruction = AppPreferences.chatGPTPromptAssistant;
		// The anonymous subclasses make each map evict its head entry after any put that leaves it
		// larger than its cap.
		contextsTranslation = new LinkedHashMap<String, String>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry eldest) {
				return size() > maxTranslationContextsSize;
			}
		};
		contextsChat = new LinkedHashMap<String, String>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry eldest) {
				return size() > maxChatContextsSize;
			}
		};
	}
	
	public void setProject(Project p) {
		project = p;
	}
	
	public Project getProject() {
		return project;
	}
	
	public void setProjectContext(boolean pc) {
		projectContext = pc;
	}
	
	public boolean isProjectContext() {
		return projectContext;
	}
	
	// Return 'true' when user prompt contains at least one wildcard
	public boolean hasUserInstruction() {
		return userInstruction;
	}
	
	// Set user context that may contain wildcards
	public void setUserContext(String s) {
		// Any '{' counts, not only a known wildcard: "Keep {1} as is" sets the flag just as
		// "{source_segment}" does. A null argument throws here.
		int i = s.indexOf("{");
		if (i != -1) 
			userInstruction = true;
		else
			userInstruction = false;
		userContext = s;
	}
	
	public void addTranslationContext(String prompt, String data, boolean first) {
		// With first false, putLast appends a new key or moves an existing key to the end with its
		// new value. If a new key brings the size to 11, removeEldestEntry drops the head. With
		// first true and 10 entries, the head is polled first and the new entry takes its place,
		// so it becomes the next one evicted.
		if (first) {
			// A full map drops its eldest entry before the new one is put at the head, where
			// removeEldestEntry would take it.
			if (!contextsTranslation.containsKey(prompt) && contextsTranslation.size() >= maxTranslationContextsSize)
				contextsTranslation.pollFirstEntry();
			contextsTranslation.putFirst(prompt, data);
		} else
			contextsTranslation.putLast(prompt, data);
	}
	
	/**
	 * Same capacity handling as addTranslationContext, applied to the chat history.
	 */
	public void addChatContext(String user, String AI, boolean first) {
		if (first) {
			if (!contextsChat.containsKey(user) && contextsChat.size() >= maxChatContextsSize)
				contextsChat.pollFirstEntry();
			contextsChat.putFirst(user, AI);
		} else
			contextsChat.putLast(user, AI);
	}

	public void setGeneralContext(String s) {
		generalContext = s;
	}
	
	public String getGeneralContext() {
		return generalContext;
	}
	
	public void setIntruction(String s) {
		instruction = s;
	}
	
	public String getInstruction() {
		return instruction;
	}	

	/**
	 * Returns the live map, so callers that add or remove entries change what
	 * getTranslationContext writes.
	 */
	public LinkedHashMap<String, String> getTranslationContexts() {
		return contextsTranslation;
	}
	
	/**
	 * Parts are joined in a fixed order: general context, then the instruction after a blank line,
	 * then the USER_CONTEXT separator and the user prompt, then a newline and every entry as key
	 * directly followed by value. Example: general "Translate {source} to {target}", an empty
	 * instruction and one TERMS_PROMPT entry "cat = chat" give "Translate English to French", then
	 * the glossary label, then "cat = chat", when the languages are English and French.
	 */
	public String getTranslationContext() {
		StringBuilder ctxContent = new StringBuilder();
		String s = getGeneralContext();
		if (s.length() > 0) 
			ctxContent.append(s);
		s = getInstruction();
		if (s.length() > 0) {
			ctxContent.append("\n\n");
			ctxContent.append(s);
		}
		if (userContext != null && userContext.length() > 0) {
			ctxContent.append(USER_CONTEXT);
			ctxContent.append(userContext);
		}
		if (contextsTranslation.size() > 0) {
			ctxContent.append("\n");
			for (Map.Entry<String, String> entry : contextsTranslation.entrySet()) {
				String u = entry.getKey();
				String a = entry.getValue();
				ctxContent.append(u);
				ctxContent.append(a);
			}
		}
		// Trimming drops the leading newlines when only entries are present. Substitution runs
		// after concatenation, so "{source}" and "{target}" inside context entries are replaced
		// too.
		if (!ctxContent.isEmpty()) {
			String tc = ctxContent.toString().trim();
			tc = tc.replace("{source}", LanguageCodes.sourceLanguage);
			tc = tc.replace("{target}", LanguageCodes.targetLanguage);
			return tc;
		}
		return "";
	}
	
	// Return the user prompt with its wildcards replaced.
	public String getUserInstruction() {
		// A wildcard whose value is null stays in the text literally; for example,
		// "{tm_source_segment}" remains when no fuzzy match was set. Segment values are inserted
		// before the document checks, so a segment that itself contains "{source_document}" is
		// also expanded.
		if (userContext != null) {
			String tc = userContext;
			tc = tc.replace("{source_language}", LanguageCodes.sourceLanguage);
			tc = tc.replace("{target_language}", LanguageCodes.targetLanguage);
			if (sourceSegment != null) tc = tc.replace("{source_segment}", sourceSegment);
			if (targetSegment != null) tc = tc.replace("{target_segment}", targetSegment);
			if (sourceSegmentTM != null) tc = tc.replace("{tm_source_segment}", sourceSegmentTM);
			if (targetSegmentTM != null) tc = tc.replace("{tm_target_segment}", targetSegmentTM);
			if (targetSegmentAA != null) tc = tc.replace("{assembled_target_segment}", targetSegmentAA);
			if (project != null) {
				// read only when prompt included one of {target_document} or {source_document} wildcards
				if (tc.indexOf("{source_document}") != -1) {
					String s = project.getProjectSourceSegments();
					if (s != null) 
						tc = tc.replace("{source_document}", s);
				}
				if (tc.indexOf("{target_document}") != -1) {
					String s = project.getProjectTargetSegments();
					if (s != null) 
						tc = tc.replace("{target_document}", s);
				}
			}
			return tc;
		}
		return "";
	}
	
	// Return a translation prompt that is inserted in the CG request.
	public String getInstructionPrompt() {
		// fuzzy match correction
		if (isFuzzyMatchCorrection()) {
			// Flags are checked in priority order. A set fuzzy flag returns the fuzzy result even
			// when that result is empty because a segment is missing; it does not fall back to the
			// assembled or user prompt.
			return getFuzzyMatchCorrectionPrompt();
		} else 
		// assembled translation correction
		if (isAACorrection()) {
			return getAACorrectionPrompt();
		} else {
			// user instruction
			return getUserInstruction();
		}
	}
	
	/**
	 * The trailing backslash ends the text block without a final newline;
	 * getFuzzyMatchCorrectionPrompt fills its three wildcards.
	 */
	public static String FUZZY_CORRECTION_PROMPT = """
You are revising an existing translation based on a slightly modified source.

Task:
Update the target translation so it accurately reflects the new source text.

Instructions:
- Make the MINIMUM necessary changes to the target text.
- Preserve wording, structure, and style wherever possible.
- Do NOT paraphrase or improve the text unless required by source changes.
- Ensure terminology consistency with the existing translation.
- Maintain fluency and grammatical correctness.
- Retain all the tags from the new source text in the same number and in the same order.

Source (new):
{source_segment}

Previous source:
{tm_source_segment}

Existing translation:
{tm_target_segment}

Output:
Return only the revised translation.\
""";
 
	/**
	 * Returns "" unless the new source and both TM segments are set. The general context is
	 * prepended with a blank line. Language wildcards are replaced before the segments are
	 * inserted, so "{source}" text inside a segment is left untouched; "{source}" also does not
	 * match "{source_segment}".
	 */
	private String getFuzzyMatchCorrectionPrompt() {
		if (sourceSegment != null && sourceSegmentTM != null && targetSegmentTM != null) {
			StringBuilder ctxContent = new StringBuilder();
			String s = getGeneralContext();
			if (s.length() > 0) {
				ctxContent.append(s);
				ctxContent.append("\n\n");
			}
			ctxContent.append(FUZZY_CORRECTION_PROMPT);
			String tc = ctxContent.toString().trim();
			tc = tc.replace("{source}", LanguageCodes.sourceLanguage);
			tc = tc.replace("{target}", LanguageCodes.targetLanguage);
			tc = tc.replace("{source_segment}", sourceSegment);
			tc = tc.replace("{tm_source_segment}", sourceSegmentTM);
			tc = tc.replace("{tm_target_segment}", targetSegmentTM);
			return tc;
		}
		return "";
	}
 
	public static String AA_CORRECTION_PROMPT = """
You are reviewing and correcting a translation assembled automatically from multiple translation memory fragments.

Task:
Produce a correct and natural translation of the source text, using the assembled translation as a draft.

Instructions:
- Use the assembled translation as a reference, but DO NOT assume it is correct.
- Preserve correct phrases and terminology where they match the source.
- Fix any errors in meaning, grammar, agreement, or word order.
- Ensure the final translation is coherent and reads as a single, natural sentence.
- You MAY reorganize or rewrite parts if the assembled translation is inconsistent or incorrect.
- Do NOT introduce content that is not present in the source text.
- Retain all the tags from the new source text in the same number and in the same order.

Priority:
1. Accuracy to the source text
2. Terminology consistency
3. Fluency and grammatical correctness

Source:
{source_segment}

Assembled translation (draft):
{assembled_target_segment}

Output:
Return only the corrected translation.\
""";

	/**
	 * Same assembly as the fuzzy prompt, but it needs only the source segment and the draft given
	 * to setAssembledTranslation.
	 */
	private String getAACorrectionPrompt() {
		if (sourceSegment != null && targetSegmentAA != null) {
			StringBuilder ctxContent = new StringBuilder();
			String s = getGeneralContext();
			if (s.length() > 0) {
				ctxContent.append(s);
				ctxContent.append("\n\n");
			}
			ctxContent.append(AA_CORRECTION_PROMPT);
			String tc = ctxContent.toString().trim();
			tc = tc.replace("{source}", LanguageCodes.sourceLanguage);
			tc = tc.replace("{target}", LanguageCodes.targetLanguage);
			tc = tc.replace("{source_segment}", sourceSegment);
			tc = tc.replace("{assembled_target_segment}", targetSegmentAA);
			return tc;
		}
		return "";
	}
	
	public LinkedHashMap<String, String> getChatContexts() {
		return contextsChat;
	}
	
	/**
	 * The expanded user prompt takes precedence; otherwise the general context with language names
	 * is returned. A null result tells DeepSeekAPI.chat to send no trailing assistant message.
	 */
	public String getChatContext() {
		String s = getUserInstruction();
		if (s.length() > 0) {
			return s;
		}
		s = getGeneralContext();
		if (s != null && s.length() > 0) {
			s = s.replace("{source}", LanguageCodes.sourceLanguage);
			s = s.replace("{target}", LanguageCodes.targetLanguage);
			return s;
		}
		return null;
	}
	
	/**
	 * The escaped space keeps a trailing space that the text block would otherwise strip. The
	 * final empty line means text appended to this prompt starts on a new line.
	 */
	public static String CONTEXT_PROMPT = """
You are a localization and computational linguistics expert. Analyze the following entire source text to create a structural, stylistic, and terminological profile. This profile will be injected into a CAT tool API to translate individual segments in isolation.\s

Provide a concise summary answering only these fields:

1. CORE SYSTEM METADATA:
- Source Language: [Detect from text]
- Document Domain: [e.g., Legal Contract, Medical Device Manual, Marketing Copy]
- Macro-Objective: [What is the ultimate purpose of this text?]

2. STYLISTIC & TONAL BOUNDARIES:
- Tone of Voice: [e.g., Highly formal, conversational, technical, authoritative]
- Target Audience: [e.g., End-users, software developers, corporate executives]
- Grammar Rules: [e.g., Use of active vs. passive voice, imperative vs. descriptive verbs]
- Segment Handling: [e.g., Keep sentences short, preserve technical variables like {1}, match character limits if applicable]

3. HIGH-PRIORITY TERMINOLOGY GLOSSARY (Max 15 critical terms):
- List key technical concepts, recurring jargon, or ambiguous words found in the text, alongside their exact contextual meaning or preferred target translation equivalent.

Here is the source text for the analysis:

""";

	/**
	 * Only the three per-segment keys are removed, so other translation entries and the chat
	 * history carry over to the next segment. Resetting the flags and the user prompt makes
	 * getInstructionPrompt return "" until new state is set.
	 */
	public void clearCurrentTranslationContext() {
		contextsTranslation.remove(Context.TERMS_PROMPT);
		contextsTranslation.remove(Context.SEGMENT_PROMPT_PRECEDING);
		contextsTranslation.remove(Context.SEGMENT_PROMPT_FOLLOWING);
		sourceSegment = null;
		targetSegment = null;
		sourceSegmentTM = null;
		targetSegmentTM = null;
		targetSegmentAA = null;
		fuzzyMatchCorrection = false;
		assembledTranslationCorrection = false;
		userInstruction = false;
		userContext = null;
	}

	/**
	 * These labels and TERMS_PROMPT serve as keys in the translation context map, which is how
	 * clearCurrentTranslationContext finds them. Their leading newline separates each label from
	 * the previous entry's data.
	 */
	public static String SEGMENT_PROMPT_PRECEDING = "\n- The previous source language segment:\n";
	public static String SEGMENT_PROMPT_FOLLOWING = "\n- The next source language segment:\n";
	
	public static String TERMS_PROMPT = "\n- Use the following glossary terms only if you find them in the source language text:\n";
	
	public void setSourceSegment(String s) {
		sourceSegment = s;
	}
	
	public void setTargetSegment(String t) {
		targetSegment = t;
	}
	
	/**
	 * Setting a fuzzy match also turns on fuzzy correction, which outranks both the assembled
	 * draft and the user prompt in getInstructionPrompt.
	 */
	public void setHighFuzzyMatch(String s, String t) {
		sourceSegmentTM = s;
		targetSegmentTM = t;
		fuzzyMatchCorrection = true;
	}
	
	public boolean isFuzzyMatchCorrection() {
		return fuzzyMatchCorrection;
	}
	
	/**
	 * Enables assembled correction; getInstructionPrompt uses it only while no fuzzy match is set.
	 */
	public void setAssembledTranslation(String s) {
		targetSegmentAA = s;
		assembledTranslationCorrection = true;
	}
	
	public boolean isAACorrection() {
		return assembledTranslationCorrection;
	}
}
