// Stand-in for Mojang's RenderPipeline: a named pipeline.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String location) {
}
