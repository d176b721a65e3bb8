/*
 * Holds a keyed list of pipeline stages, applies them to lists, and converts them into a protobuf
 * pipeline message. Stages come lazily through StageSupplier, and applyStages, toProto, equals and
 * toString read them through getStages. toProto builds each stage's name and values with accessor,
 * then nests the stage messages in a stage list inside one pipeline.
 */
package app.pipeline

import a8.StageSupplier
import e7.PipelineStage
import e7.StageCall
import e7.StageCallRecorder
import regex.ApplyContext
import i8.ProtoPipeline
import i8.ProtoStage
import i8.ProtoStageList
import i8.ProtoStageOptions
import i8.ProtoValue
import java.util.ArrayList
import l2.FormatterLambda
import m6.Dependencies
import m7.Key
import x0.Context

class PipelineDescriptor(
    val key: Key,
    val accessor: Context,
    val stages: ArrayList<PipelineStage>,
    dependencies: Dependencies,
) {
    // Stages are resolved on first use
    private val lazyStages by lazy(StageSupplier(this, 10))

    fun getStages(): List<PipelineStage> {
        return lazyStages
    }

    fun applyStages(list: List<*>): List<*> {
        val context = ApplyContext(this)
        // Each stage receives the previous stage's output, sharing one ApplyContext. With stages A
        // then B, the result is B(A(list)), and with no stages the input list is returned
        // unchanged.
        return getStages().fold(list) { current, stage ->
            stage.transform(context, current)
        }
    }

    fun toProto(): ProtoPipeline {
        val pipelineBuilder = ProtoPipeline.newBuilder()
        val stageListBuilder = ProtoStageList.newBuilder()
        val protoStages = getStages().map { stage ->
            val name = stage.name
            val values = stage.buildValues(accessor)
            val stageBuilder = ProtoStage.newBuilder()
            // d() is called before every write to a builder's b message, here and on the list and
            // pipeline builders.
            stageBuilder.d()
            ProtoStage.setName(stageBuilder.b as ProtoStage, name)
            for (value in values) {
                stageBuilder.d()
                ProtoStage.addValue(stageBuilder.b as ProtoStage, value as ProtoValue)
            }
            StageCallRecorder.record(
                StageCall(
                    8,
                    1,
                    ProtoStageOptions::class.java,
                    stageBuilder,
                    "putOptions",
                    "putOptions(Ljava/lang/String;Lcom/google/firestore/v1/Value;)Lcom/google/firestore/v1/Pipeline\$Stage\$Builder;",
                ),
            )
            stageBuilder.b() as ProtoStage
        }
        stageListBuilder.d()
        ProtoStageList.addAllStages(stageListBuilder.b as ProtoStageList, protoStages)
        val stageList = stageListBuilder.b() as ProtoStageList
        pipelineBuilder.d()
        ProtoPipeline.setStageList(pipelineBuilder.b as ProtoPipeline, stageList)
        return pipelineBuilder.b() as ProtoPipeline
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PipelineDescriptor) return false
        // Equality compares key.value and the resolved stages only; accessor and dependencies play
        // no part.
        if (key.value != other.key.value) return false
        if (getStages() != other.getStages()) return false
        return true
    }

    override fun hashCode(): Int {
        var result = key.value.hashCode()
        result = 31 * result + stages.hashCode()
        return result
    }

    override fun toString(): String {
        // Each stage is formatted by FormatterLambda and the results are joined with "|". For two
        // stages, this gives their two forms separated by one bar.
        return getStages().joinToString("|", transform = FormatterLambda(10))
    }
}
