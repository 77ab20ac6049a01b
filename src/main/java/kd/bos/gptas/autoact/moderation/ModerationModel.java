package kd.bos.gptas.autoact.moderation;

import kd.bos.gptas.autoact.output.Response;

/// 内容审核模型
public interface ModerationModel {

    /// 审核输入是否安全
    Response<Moderation> moderate(String text);
}
