/*
 * STAND-IN for the maker's LLM library kd.ai.mindstack, which can't be had here. Only the members
 * that this project calls exist: llmBuilder(), model(String) and build(). The LLM it builds is a
 * local stand-in for a hosted model (see agent/llm/LLM.java), not a client of any server.
 */
package kd.ai.mindstack;

import kd.ai.mindstack.agent.llm.LLM;

public final class MindStack {

    private MindStack() {
    }

    public static LLMBuilder llmBuilder() {
        return new LLMBuilder();
    }

    /**
     * Collects the model name for the LLM that build returns.
     */
    public static final class LLMBuilder {
        private String model;

        public LLMBuilder model(String model) {
            this.model = model;
            return this;
        }

        public LLM build() {
            return new LLM(model);
        }
    }
}
