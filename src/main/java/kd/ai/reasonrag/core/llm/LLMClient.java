/*
 * Builds a new LLM for the given model on every call, sends it one plain prompt string and returns
 * the generated message.
 */
package kd.ai.reasonrag.core.llm;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.agent.llm.LLM;
import kd.ai.mindstack.data.message.AIMessage;

public class LLMClient {
    // 调用LLM生成对话响应
    public AIMessage chatCompletion(String model,String prompt){
        LLM llm = MindStack.llmBuilder()
                .model(model)
                .build();
        return llm.generate(prompt);
    }
}
