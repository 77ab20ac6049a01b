package kd.bos.gptas.autoact.embedding;

import java.util.List;

import kd.bos.gptas.autoact.output.Response;

/**
 * 文本转换为一维向量的模型
 */
public interface EmbeddingModel {


    /**
     * @return 向量模型的维度
     */
    int getDimension();

    /**
     * 把文本转换为向量数据
     * @param text 使用向量计算的文本
     * @return 返回向量数据
     */
    Response<Embedding> embedding(String text);


    /**
     * 把一组文本转换为向量数据
     * @param text 使用向量计算的文本
     * @return 返回向量数据,将按照文本集合顺序依序返回
     */
    Response<List<Embedding>> embeddingAll(String... text);
}
